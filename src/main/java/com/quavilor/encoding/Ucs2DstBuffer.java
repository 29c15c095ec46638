package com.quavilor.encoding;

/**
 * Collects UCS-2 output and grows as needed. MARC bytes passed through esc() are written as a
 * ▶hex◀ run, which Ucs2ToMarc can read back.
 */
final public class Ucs2DstBuffer
{
    //
    // Static Data
    //

    private MarcInfo marcInfo = null;
    private static char[] numToHexDigit = { '0','1','2','3', '4','5','6','7', '8','9','A','B', 'C','D','E','F' };

    //
    // Per instance Data
    //

    private int            G0 = 0;
    private int            G1 = 0;
    private int            G2 = 0;
    private int            G3 = 0;
    private MarcDstBuffer  mecca = null;
    private int            uLen = 0;
    private int            uPos = 0;
    private char[]         ucs2 = null;

    //
    // Constructor
    //

    public Ucs2DstBuffer(MarcInfo marcInfo, int G0, int G1, int G2, int G3, int size) {
	this.marcInfo = marcInfo;
	this.ucs2 = new char[size];

	this.uLen = size;
	this.uPos = 0;
	this.G0 = G0;
	this.G1 = G1;
	this.G2 = G2;
	this.G3 = G3;	
	// G0 is required. The check runs after the fields are assigned, so a zero G0 still fails here.
	if (G0 == 0) throw new Error("G0 cannot be 0x00");
	this.mecca = null;
    }

    //
    // Instance Methods
    //

    public String getDstString() {
	if (mecca != null) leaveMecca();
	return new String(ucs2, 0, uPos);
    }

    /*
     * An `esc()' command directly to the Ucs2 buffer puts the DstBuffer
     * in `mecca' mode to store the MARC data until either an `hex()' or
     * `put()' forces a return to `ucs2' mode (converting the MARC bytes
     * into Ucs2 characters on the fly as tranditional combining diacritics).
     */

    public void esc(int graphicSet, int c) {
	if (mecca == null) enterMecca();
	mecca.put(graphicSet, c);
    }

    public void hex(int uq) {
	if (uq < 0) {
	    // A negative value packs a surrogate pair with the high half in the upper 16 bits. Each
	    // half gets its own code, so 0xD83DDE00 gives <U+D83D><U+DE00>.
	    hex((uq >> 16) & 0xFFFF);
	    hex((uq >>  0) & 0xFFFF);
	} else {
	    if (mecca != null) leaveMecca();
	    // Four uppercase hex digits, so 0x030A gives <U+030A>.
	    int hi = (uq / 256);
	    int lo = (uq % 256);
	    out('<');
	    out('U');
	    out('+');
	    out(numToHexDigit[(hi/16)]);
	    out(numToHexDigit[(hi%16)]);
	    out(numToHexDigit[(lo/16)]);
	    out(numToHexDigit[(lo%16)]);
	    out('>');
	}
    }

    public void put(int uq) {
	if (mecca != null) leaveMecca();
	if (uq >= 0) {
	    out(uq);
	} else {
	    out((uq >>16) & 0xFFFF);
	    out((uq >> 0) & 0xFFFF);
	}
    }

    private void enterMecca() {
	if (mecca != null) throw new Error("mecca is null");
	mecca = new MarcDstBuffer(marcInfo, G0,G1,G2,G3, 4);
    }

    private void leaveMecca() {
	byte[] marc = mecca.getDstBuffer();
	// Cleared before writing so the put(' ') calls below do not re-enter leaveMecca.
	mecca = null;
	// Bytes become space-separated hex pairs between MECCA_ESC_BEGIN and MECCA_ESC_END, so bytes
	// 1B 28 42 give ▶1B 28 42◀.
	out(MarcInfo.MECCA_ESC_BEGIN);
	int len = marc.length;
	for (int i = 0; i < len; ++i) {
	    if (i != 0) put(' ');
	    int c = marc[i] & 0xFF;
	    out(numToHexDigit[(c/16)]);
	    out(numToHexDigit[(c%16)]);
	}
	out(MarcInfo.MECCA_ESC_END);
    }

    private void out(int uq) {
	// Doubles capacity when full, keeping the uPos characters already written.
	if (uPos >= ucs2.length) {
	    char[] tmp = ucs2;
	    ucs2 = new char[2 * ucs2.length];
	    System.arraycopy(tmp,0,ucs2,0,uPos);
	}
	ucs2[uPos++] = (char) uq;

	/**
	 * Collapse unicode diacritics (e.g., \u030a) into the preceding
	 * base character.  We should presumably also do compositions
	 * such as "ARABIC LETTER FEH WITH DOT BELOW", "ARABIC LETTER
	 * HAH WITH TWO DOTS ABOVE", etc., that also have spacing != 0.
	 */
	if (!Ucs2Info.spacing[uq] && uPos >= 2) {
	    int base = ucs2[uPos-2];
	    uq = Ucs2Info.compose(base, uq);
	    if (uq != 0) {
		uPos -= 2;
		ucs2[uPos++] = (char) uq;
	    }
	}
    }
}

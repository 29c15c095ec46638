package com.quavilor.encoding;

/**
 * Reads UCS-2 input one code point at a time. It turns <U+XXXX> into its value and splits composed
 * characters whose mark has a MARC form.
 */
final class Ucs2SrcBuffer
{
    //
    // Instance Data
    //

    private int          bCnt = 0;
    /**
     * Marks split off by decomposition. Later get() calls return them before reading more input.
     */
    private char[]       bStk = new char[4];
    private MarcInfo     marcInfo = null;
    private int          uLen = 0;
    private int          uPos = 0;
    private char[]       ucs2 = null;

    //
    // Constructor
    //

    Ucs2SrcBuffer(MarcInfo marcInfo, char[] ucs2) {
	this.marcInfo = marcInfo;
	this.ucs2 = ucs2;

	this.uLen = ucs2.length;
	this.uPos = 0;
    }

    //
    // Package-Local Instance Methods
    //

    int get() {
	// 0 means end of input.
	char uc = (bCnt > 0)
	    ? bStk[--bCnt]
	    : (uPos < uLen)
	    ? ucs2[uPos++]
	    : 0;

	// Needs the seven characters "U+XXXX>" after '<'. If they do not match, the seven are un-read
	// and '<' is returned.
	if (uc == '<' && uPos+6 < uLen) { // parse <U+XXXX> string
	    final char a = ucs2[uPos++];
	    final char b = ucs2[uPos++];
	    boolean ok = true;
	    int c = 0;
	    for (int i = 1; i <= 4; ++i) {
		uc = ucs2[uPos++];
		if ('0' <= uc && uc <= '9')
		    c = (c << 4) | (uc - 0x30);
		else if ('A' <= uc && uc <= 'F')
		    c = (c << 4) | ((uc - 0x41) + 10);
		else
		    ok = false;
	    }
	    final char z = ucs2[uPos++];
	    if (! (a == 'U' && b == '+' && ok && z == '>')) {
		uc = '<';
		uPos -= 7;
	    } else {
		uc = (char) c;
	    }
	}
	if (uc >= 0xD800 && uc <= 0xDBFF) { // surrogate pair: high half in the upper 16 bits
	    int lPos = uPos;
	    int lo = get();
	    int xc = uc;
	    if (0xDC00 <= lo && lo <= 0xDFFF)
		xc = (uc<<16) | lo;
	    else
		uPos = lPos;	/* un-read what followed the unpaired high half */
	    return xc;
	}

	// Decompose characters whose mark is a MARC diacritic, keeping
	// the marks on the stack for the following calls.
	while (true) {
	    // Each mark with a MARC equivalent is pushed and the base decomposed again. Marks then
	    // come back base-first in decomposition order.
	    final int mc = Ucs2Info.mark[uc];
	    if (mc == 0) return uc;
	    final int cd = marcInfo.uqToMq(mc);
	    if (cd == 0) return uc;

	    bStk[bCnt++] = (char) mc;
	    uc = Ucs2Info.base[uc];
	}
    }

    int getPos() {
	return uPos;
    }

    void setPos(int pos) {
	uPos = pos;
    }
}

/*
 * Converts between UNIMARC bytes and UCS-2 strings by building a MarcToUcs2 decoder and a
 * Ucs2ToMarc encoder from the same graphic sets, both sharing one static MarcInfo. Each
 * constructor first settles G0 and G1 (and G2 and G3 when four sets are passed), then builds both
 * converters from them. Sets come from field 100 codes, field 66 subfields, another translator or
 * fixed values. The two public methods just hand their input to the matching converter's
 * translate.
 */
package com.quavilor.encoding;

import com.quavilor.adapter.jdynix.util.MarcToUcs2;

public class UniMarcTranslator implements MarcTranslator
{
    //
    // Static `Data' Items
    //

    private static final MarcInfo uniMarcData = new MarcInfo(true);

    //
    // Instance `Data' Items
    //

    private MarcToUcs2  marcToUcs2 = null;
    private Ucs2ToMarc  ucs2ToMarc = null;
    private int m_G0, m_G1;

    //
    // Constructors
    //

    /**
     * @param tag100 Data from the MARC field 100 of a UNIMARC record.
     * @see      com.quavilor.encoding.UniMarcTranslator#UniMarcTranslator(String, UniMarcTranslator)
     * @see      com.quavilor.encoding.UniMarcTranslator#UniMarcTranslator(String, String)
     */
    public UniMarcTranslator(String tag100)
    {
	super();
	// G0 to G3 come from the two-character codes at positions 26, 28, 30 and 32 of field 100; a
	// missing or unknown code yields 0.
	m_G0 = ExtractGraphicSetFromUniMarcTag100(tag100, 26);
	m_G1 = ExtractGraphicSetFromUniMarcTag100(tag100, 28);
	int G2 = ExtractGraphicSetFromUniMarcTag100(tag100, 30);
	int G3 = ExtractGraphicSetFromUniMarcTag100(tag100, 32);

	marcToUcs2 = new MarcToUcs2(uniMarcData, m_G0, m_G1, G2, G3);
	ucs2ToMarc = new Ucs2ToMarc(uniMarcData, m_G0, m_G1, G2, G3);
    }

    /**
     * Like UniMarcTranslator(String), but takes G0 and G1 from
     * defaultTranslator where field 100 does not specify them.
     */
    public UniMarcTranslator(String tag100, UniMarcTranslator defaultTranslator)
    {
	super();

	m_G0 = ExtractGraphicSetFromUniMarcTag100(tag100, 26);
	// The default translator's set is used only when field 100 gives 0; G2 and G3 get no such
	// fallback and can stay 0.
	if (m_G0 == 0) m_G0 = defaultTranslator.m_G0;

	m_G1 = ExtractGraphicSetFromUniMarcTag100(tag100, 28);
	if (m_G1 == 0) m_G1 = defaultTranslator.m_G1;

	int G2 = ExtractGraphicSetFromUniMarcTag100(tag100, 30);
	int G3 = ExtractGraphicSetFromUniMarcTag100(tag100, 32);

	marcToUcs2 = new MarcToUcs2(uniMarcData, m_G0, m_G1, G2, G3);
	ucs2ToMarc = new Ucs2ToMarc(uniMarcData, m_G0, m_G1, G2, G3);
    }

    public UniMarcTranslator()
    {
	super();
	m_G0 = 0x40;
	m_G1 = 0x4e;
	// These are the same values that field 100 codes 01, 02, 03 and 04 map to.
	marcToUcs2 = new MarcToUcs2(uniMarcData, m_G0, m_G1, 0x50, 0x51);
	ucs2ToMarc = new Ucs2ToMarc(uniMarcData, m_G0, m_G1, 0x50, 0x51);
    }

    public UniMarcTranslator(String tag66SubfieldA, String tag66SubfieldB)
    {
	super();
	// Only a null subfield gets the default; a subfield that is present but does not parse yields
	// 0.
	m_G0 = tag66SubfieldA == null ? 0x40
	    : ExtractGraphicSetFromSubfield(tag66SubfieldA);
	m_G1 = tag66SubfieldB == null ? 0x4e
	    : ExtractGraphicSetFromSubfield(tag66SubfieldB);

	marcToUcs2 = new MarcToUcs2(uniMarcData, m_G0, m_G1, 0x50, 0x51);
	ucs2ToMarc = new Ucs2ToMarc(uniMarcData, m_G0, m_G1, 0x50, 0x51);
    }

    public UniMarcTranslator(UniMarcTranslator translator)
    {
	super();
	m_G0 = translator.m_G0;
	m_G1 = translator.m_G1;

	// Only G0 and G1 are copied from the source translator, so both converters are built from just
	// two sets.
	marcToUcs2 = new MarcToUcs2(uniMarcData, m_G0, m_G1);
	ucs2ToMarc = new Ucs2ToMarc(uniMarcData, m_G0, m_G1);
    }

    //
    // Instance Methods
    //

    public final String marcToUcs2(byte[] marc) {
	return marcToUcs2.translate(marc);
    }

    public final byte[] ucs2ToMarc(String ucs2) {
	return ucs2ToMarc.translate(ucs2);
    }

    //
    // Static Methods
    //

    private final static int ExtractGraphicSetFromUniMarcTag100(String tag100, int pos) {
	if (tag100 == null) return 0;
	final int len = tag100.length();
	// Both characters at pos and pos+1 must exist; for example, pos 32 needs a length of at least
	// 34.
	if (pos+1 >= len) return 0;

	final char a = tag100.charAt(pos+0);
	final char b = tag100.charAt(pos+1);
	// Valid codes run from "01" to "06"; for example, "03" at position 30 gives G2 = 0x50, and any
	// other pair gives 0.
	if (a != '0') return 0;

	int gs = 0;
	switch (b) {
	case '1': gs = 0x40; break;
	case '2': gs = 0x4e; break;
	case '3': gs = 0x50; break;
	case '4': gs = 0x51; break;
	case '5': gs = 0x53; break;
	case '6': gs = 0x4d; break;
	default:  gs = 0x00; break;
	}

	return gs;
    }

    /**
     * Return either 0, or the `F' of ESC $ ( F
     *
     * @param subfield Data from MARC field 66 subfield a
     *                 or subfield b for UNIMARC record.
     */

    private final static int ExtractGraphicSetFromSubfield(String subfield)
    {
	if (subfield == null) return 0;
	final int len = subfield.length();
	if (len < 2) return 0;

	final char a = subfield.charAt(0);
	final char b = subfield.charAt(1);

	// Worked cases: "(B" gives 'B', "$A" gives 'A', "$,1" skips the ',' and gives '1', and "xB"
	// gives 0.
	if (a == '(' || a == ',' || a == ')' || a == '-') return b;
	if (a != '$') return 0;
	if (len < 3) return b;

	boolean bad = (b == ',' || b == ')' || b == '-');
	if (!bad) return b;

	final char c = subfield.charAt(2);
	return c;
    }
}

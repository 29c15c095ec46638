/*
 * Converts between MARC 21 bytes and UCS-2 strings. It sets G0 and G1 from field 66 subfields or
 * copies them from another translator, then builds a MarcToUcs2 decoder and a Ucs2ToMarc encoder
 * from those two sets. Both converters share one static MarcInfo, and the public methods hand
 * their input to them.
 */
package com.quavilor.encoding;

import com.quavilor.adapter.jdynix.util.MarcToUcs2;

public class UsMarcTranslator implements MarcTranslator
{
    //
    // Static `Data' Items
    //

    private static final MarcInfo usMarcData = new MarcInfo(false);

    //
    // Instance `Data' Items
    //

    private MarcToUcs2   marcToUcs2 = null;
    private Ucs2ToMarc   ucs2ToMarc = null;
    private int m_G0, m_G1;

    //
    // Constructors
    //

    public UsMarcTranslator(String tag66SubfieldA, String tag66SubfieldB) {
	super();
	// A null subfield gives the default 0x42 or 0x52, but a subfield that is present and does not
	// parse gives 0.
	m_G0 = tag66SubfieldA == null ? 0x42
	    : ExtractGraphicSetFromSubfield(tag66SubfieldA);
	m_G1 = tag66SubfieldB == null ? 0x52
	    : ExtractGraphicSetFromSubfield(tag66SubfieldB);
	marcToUcs2 = new MarcToUcs2(usMarcData, m_G0, m_G1);
	ucs2ToMarc = new Ucs2ToMarc(usMarcData, m_G0, m_G1);
    }

    public UsMarcTranslator(UsMarcTranslator translator) {
	super();
	m_G0 = translator.m_G0;
	m_G1 = translator.m_G1;
	marcToUcs2 = new MarcToUcs2(usMarcData, m_G0, m_G1);
	ucs2ToMarc = new Ucs2ToMarc(usMarcData, m_G0, m_G1);
    }

    //
    // Instance Methods
    //

    public final String marcToUcs2(byte[] marc)
    {
	return marcToUcs2.translate(marc);
    }

    public final byte[] ucs2ToMarc(String str)
    {
	return ucs2ToMarc.translate(str);
    }

    //
    // Static Methods
    //

    /**
     * Return either 0, or the `F' of ESC $ ( F
     *
     * @param subfield Data from MARC field 66 subfield a
     *                 or subfield b.
     */

    private final static int ExtractGraphicSetFromSubfield(String subfield)
    {
	if (subfield == null) return 0;
	final int len = subfield.length();
	if (len < 2) return 0;

	final char a = subfield.charAt(0);
	final char b = subfield.charAt(1);

	// Worked cases: "(B" gives 'B', "$1" gives '1', "$)2" skips the ')' and gives '2', and any
	// other first character gives 0.
	if (a == '(' || a == ',' || a == ')' || a == '-') return b;
	if (a != '$') return 0;
	if (len < 3) return b;

	boolean bad = (b == ',' || b == ')' || b == '-');
	if (!bad) return b;

	final char c = subfield.charAt(2);
	return c;
    }
}

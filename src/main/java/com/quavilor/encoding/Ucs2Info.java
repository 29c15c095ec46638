package com.quavilor.encoding;

/**
 * Base character and combining mark of each two-character
 * composition in FoldString, plus which code points are spacing.
 */
public abstract class Ucs2Info
{
    static char[] base  = new char[65536];
    static char[] mark  = new char[65536];
    public static boolean[] spacing = new boolean[65536];

    static {
	final int len = spacing.length;
	for (int c = 0; c < len; ++c) spacing[c] = true;
	// U+0300..U+0341 are non-spacing. softCodeData also marks every composition mark as
	// non-spacing.
	for (int c = 0x0300; c <= 0x0341; ++c) spacing[c] = false;
	softCodeData();
    }

    //
    // Package-Local Methods
    //

    static int compose(int a, int b) {
	// Returns 0 when b is spacing or when no code point has base a and mark b. It scans all 65536
	// entries on each call.
	if (b < 0 || b > 0xFFFF) return 0;
	boolean diacritic = !spacing[b];
	if (!diacritic) return 0;
	for (int c = 0; c <= 0xFFFF; ++c) {
	    if (base[c] == a && mark[c] == b) return c;
	}
	return 0;
    }

    //
    // Private Methods
    //

    private static void test(int c,int a,int b) {
	final char a0 = base[c];
	final char b0 = mark[c];
	if (a != a0) throw new Error("Ucs2Info.test: hard/soft code mismatch on head ("+a+")");
	if (b != b0) throw new Error("Ucs2Info.test: hard/soft code mismatch on tail ("+b+")");
    }

    private static void softCodeData() {
	for (int c = 0; c <= 0xFFFF; ++c) {
	    int type = FoldString.decompositionType[c];
	    // Doublet entries are read as exactly two characters, base then mark.
	    if (type == FoldString.dtDoublet) {
		String str = FoldString.decompositionText[c];
		char a = str.charAt(0);
		char b = str.charAt(1);
		Ucs2Info.init(c,a,b);
	    }
	}
    }

    /**
     * Records c as base a plus mark b, and marks b as non-spacing.
     */
    private static void init(int c,int a,int b) {
	base[c] = (char) a;
	mark[c] = (char) b;
	spacing[b] = false;
    }
}

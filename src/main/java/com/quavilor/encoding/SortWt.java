/*
 * Turns a run of chars into a packed multi-level sort key. The static initializer fills three
 * 65536-slot tables, registered as sequence numbers 0, 78 and 83, with labelled decimal weights
 * per char through init. transform then rewrites each table so that every weight becomes a
 * fixed-width bit string. It collects the distinct values of each of the four levels into a sorted
 * list, sizes each level to hold the ordinals 1..n, and reserves all zeros as the level delimiter
 * and all ones as the filler for unmapped chars. toSortWt looks up the chosen table, concatenates
 * each level's bit text for every char, adds the delimiters and an eight-bit sequence number, and
 * packs the result into bytes with bitTextToBytes.
 */
package com.quavilor.encoding;

import java.util.ArrayList;

/**
 * Raw sort weights can be specified in terms of decimal values
 * and base values.  Sort weight levels are encoded based on the
 * range of base values.
 */
public final class SortWt
{
    /**
     * Holds the whole readable key text of the latest toSortWt call while debug is set; being a
     * single static, each call overwrites it.
     */
    static String ddtStr = null; // for debugging
    /**
     * Besides adding '+' separators and level labels to the key text, this flag decides whether
     * bitTextToBytes skips characters other than '0' and '1'. It must have the same value when the
     * static initializer builds the rows (toBitPattern puts '+' between items then) as when
     * toSortWt packs them.
     */
    static boolean debug = true;

    /**
     * Indexed by the sequence number parsed in toSortWt. Only slots 0, 78 and 83 are filled; a
     * null slot raises the missing-table Error, and a number outside 0..255 fails on the array
     * index itself.
     */
    private static SortSeq[] sortSeq = new SortSeq[256];

	/**
	 * SortSeq and SortWtRow are inner, non-static classes, so this instance is the enclosing
	 * object needed to create them from static code in init and the static initializer.
	 */
	private static SortWt sortWt = new SortWt();

    /**
     * Builds the key for src[srcPos..srcLen) under the sequence named by argStr, writes it into
     * dst and returns the number of bytes written. srcLen is an end index, not a count, and must
     * not be below srcPos, or the negative capacity fails the buffer allocation. A char with no
     * row gets each level's all-ones filler, or is dropped when ignoreNonMatches is set. If every
     * char is dropped, the fillers are used once, so the key is never empty. Under sequence 83 the
     * four levels are 5, 1, 1 and 2 units wide.
     */
    public static int toSortWt(String argStr,
    						   boolean ignoreNonMatches,
                               char[] src,
                               int srcPos,
                               int srcLen,
                               byte[] dst,
                               int dstLen) {
    	// An argument of three or more chars that starts with '/C' or '/c' loses that prefix, so
    	// '/C83' and '83' both select sequence 83; a two-char '/C' is parsed as it stands and
    	// fails.
    	int len = argStr.length();
        String seqNumStr = null;
    	if (len < 3) {
    		seqNumStr = argStr;
    	} else {
    		char c0 = argStr.charAt(0);
    		char c1 = argStr.charAt(1);
    		if ((c0 == '/') && ((c1 == 'C') || (c1 == 'c'))) {
    			seqNumStr = argStr.substring(2,len);
    		} else {
    			seqNumStr = argStr;
    		}
    	}
    	int sortSeqNum = 0;
        // A non-numeric remainder, such as the 'x' left from '/Cx' or an empty argument, is
        // reported as an Error that quotes the whole argument.
        try {
        	sortSeqNum = Integer.valueOf(seqNumStr).intValue();
        } catch (Throwable t) {
            throw new Error("SortWt.toSortWt: invalid sort sequence number '" + argStr + "'");
        }

        // These tests bound the positions only against the array lengths; srcPos equal to
        // src.length is accepted and, with srcLen also at src.length, yields no source chars.
        if (srcPos > src.length) {
            throw new Error("SortWt.toSortWt: invalid src pos");
        }
        if (srcLen > src.length) {
            throw new Error("SortWt.toSortWt: invalid src len");
        }
        if (dstLen > dst.length) {
        	throw new Error("SortWt.toSortWt: invalid dst cnt");
        }

        SortSeq seq = sortSeq[sortSeqNum];
        if (seq == null) {
        	throw new Error("missing default sort weight table");
        }
        // The rows here have already been rewritten by transform, so each level text is bit
        // characters joined by debug '+' signs, or the single placeholder 'X'.
        SortWtRow[] table = seq.table;

        // One unmapped char adds unitCnt units across the four levels, and the four delimiters
        // together also take unitCnt; for sequence 78 that is 6 + 1 + 1 + 2 = 10.
        int unitCnt = seq.cnt1 + seq.cnt2 + seq.cnt3 + seq.cnt4;
        if (unitCnt >= dstLen) {
            throw new Error("SortWt.toSortWt: dst too small");
        }

        int srcCnt = srcLen - srcPos;
        // These capacities are only initial sizes for one single-item char per position; rows with
        // two items and debug separators make the buffers grow.
        StringBuffer level1 = new StringBuffer(srcCnt * seq.cnt1);
        StringBuffer level2 = new StringBuffer(srcCnt * seq.cnt2);
        StringBuffer level3 = new StringBuffer(srcCnt * seq.cnt3);
        StringBuffer level4 = new StringBuffer(srcCnt * seq.cnt4);

        // dstBits starts at unitCnt to account for the delimiter appended to each level, and grows
        // by the units each emitted character appends. When it reaches the capacity of dst in
        // bits, the remaining source is dropped, so long input is cut short but still terminated
        // by delimiters.
        int maxBits = (dstLen * 8) - 8;	// less the 8 bits of the sequence number
        int dstBits = unitCnt;
        // Example: dstLen 4 gives maxBits 24. Under sequence 83 dstBits starts at 9 and each
        // one-item row adds 9, so after two matched chars it reaches 27 and the loop stops before
        // a third.
        for (int sp = srcPos; sp < srcLen; ) {
            if (dstBits >= maxBits) break;
            // sc is a char, so it always indexes within the 0x10000-row table built by the static
            // initializer.
            char sc = src[sp++];
            SortWtRow row = table[sc];
            // The '+' goes only between chars that contribute to the key. It is left out before
            // the first one because dstBits still equals unitCnt, and for ignored unmapped chars
            // because they add nothing.
            if (debug) {
            	if (((row != null) || (! ignoreNonMatches))
            	 && (dstBits != unitCnt)) {
            		level1.append('+');
            		level2.append('+');
            		level3.append('+');
            		level4.append('+');
            	}
            }
            if (row != null) {
            	// a row with two items appends two units per level, and goes in only while the key
            	// stays within the overshoot a one-unit row is allowed
            	int rowBits = row.lev1.length() + row.lev2.length() + row.lev3.length() + row.lev4.length();
            	if (dstBits + rowBits - unitCnt >= maxBits) break;
            	level1.append(row.lev1);
            	level2.append(row.lev2);
            	level3.append(row.lev3);
            	level4.append(row.lev4);
            	dstBits += rowBits;
            } else if (! ignoreNonMatches) {
            	level1.append(seq.max1);
            	level2.append(seq.max2);
            	level3.append(seq.max3);
            	level4.append(seq.max4);
            	dstBits += unitCnt;
            }
        }

        // This is reached only when nothing was appended, because any emitted char leaves every
        // level non-empty. The fillers then stand for the whole string. An empty source range also
        // takes this path when ignoreNonMatches is set, while without the flag it yields only the
        // delimiters.
        if (ignoreNonMatches
         && (level1.length() == 0)
         && (level2.length() == 0)
         && (level3.length() == 0)
         && (level4.length() == 0)) {
        	level1 = new StringBuffer(seq.max1);
        	level2 = new StringBuffer(seq.max2);
        	level3 = new StringBuffer(seq.max3);
        	level4 = new StringBuffer(seq.max4);
        }

        // The closing '+' only separates the last char from the delimiters in the readable text;
        // bitTextToBytes drops it again.
        if (debug) {
    		if (dstBits != unitCnt) {
    			level1.append('+');
    			level2.append('+');
    			level3.append('+');
    			level4.append('+');
    		}
        }
   		// Each delimiter is all zeros of the level's width. Row ordinals start at 1, so the
   		// delimiter is below every char value, and it closes the level so that the next level's
   		// bits begin right after it.
   		level1.append(seq.dlm1);
   		level2.append(seq.dlm2);
   		level3.append(seq.dlm3);
   		level4.append(seq.dlm4);

        // The sequence number becomes the first eight bits of the key; for example 78 becomes
        // 01001110. formBitTxt would raise an Error for values needing more than eight bits, but
        // only 0..255 get past the table lookup.
        char[] numWt = new char[8];
        formBitTxt(sortSeqNum, 8, numWt);
        // The key text runs sequence number, then level 1 for every char, then levels 2, 3 and 4,
        // each ending in its delimiter. In debug mode the "seq#" and level labels are inserted,
        // and bitTextToBytes skips them.
        StringBuffer wt = new StringBuffer();
        wt.append(numWt);
        if (debug) {
    		wt.insert(0, "seq#");
        }
        if (debug) {
        	wt.append(" level-l: ");
        }
        wt.append(level1);
        if (debug) {
        	wt.append(" level-2: ");
        }
        wt.append(level2);
        if (debug) {
        	wt.append(" level-3: ");
        }
        wt.append(level3);
        if (debug) {
        	wt.append(" level-4: ");
        }
        wt.append(level4);
        if (debug) {
        	ddtStr = wt.toString();
        }

        // The returned count includes the sequence-number byte and any zero-padded final byte; dst
        // is filled from index 0.
        int cnt = bitTextToBytes(wt, dst);
        return cnt;
    }

    /**
     * Splits the comma list into items and adds each one to the sorted distinct list, so
     * '2010,2050' adds '2010' and '2050'. An empty string adds nothing and a trailing comma adds
     * no empty item. A leading comma or two commas in a row add the empty string as an item.
     */
    private static void addRawWeightsToList(ArrayList list, String commaDelimitedWeightList) {
    	char[] src = commaDelimitedWeightList.toCharArray();
    	int len = src.length;
    	char[] tmp = new char[len];
    	for (int sp = 0; sp < len; ) {
    		int cp;
    		for (cp = sp; cp < len; cp++) {
    			char sc = src[cp];
    			if (sc == ',') break;
    		}
    		int cnt = (cp - sp);
    		String item = new String(src,sp,cnt);
    		insertIntoSortedList(list, item);
    		// Steps past the comma; after the last item cp equals len, so sp moves beyond len and
    		// the loop ends.
    		sp = cp + 1;
    	}
    }
    
/**
 * Packs the '0' and '1' characters of str into bytes, eight per byte, with the first character as
 * the most significant bit, and returns the byte count. A short final group is padded with zeros,
 * so '1010' gives the single byte 0xA0. While debug is set, every character other than '0' and '1'
 * is skipped. A run of only such characters at the end still produces one extra all-zero byte.
 */
private static int bitTextToBytes(StringBuffer str, byte[] dst) {
        	int len = str.length();
        	int dp = 0;
        	// Each outer pass produces one byte. The outer test only checks whether characters
        	// remain, so the zero padding happens inside the inner loop.
        	for (int sp = 0; sp < len; ) {
        		int octet = 0;
        		for (int k = 1; k <= 8; k++) {
        			char c = '0';
            		if (sp < len) {
            			c = str.charAt(sp++);
            		} 
           			// in debug mode, skip the readable separators
           			while (debug && ((c != '0') && (c != '1'))) {
           				c = '0';
                		if (sp < len) {
                			c = str.charAt(sp++);
                		} 
           			}
        			int digit = c - '0';
                	// Shifting before ORing pushes the first character read into the highest bit
                	// of the octet.
                	octet = (octet << 1) | digit;

        		}
        		dst[dp++] = (byte) octet;
        	}
        	return dp;
        }
        
    /**
     * Keeps only digits and commas, in order, so 'base: 2-01-0,2-05-0' becomes '2010,2050' and
     * 'case: 5' becomes '5'. Labels and hyphens are dropped, so the level a value counts in
     * depends only on which init argument held it. The method compacts a copy of the text in place
     * and returns the kept prefix.
     */
    private static String extractDigitsAndCommas(String str) {
        	char[] txt = str.toCharArray();
        	int len = txt.length;
        	int sp = 0;
        	int dp = 0;
        	while (sp < len) {
        		char c = txt[sp++];
        		if (('0' <= c) && (c <= '9')) {
        			txt[dp++] = c;
        		} else if (c == ',') {
        			txt[dp++] = c;
        		}
        	}
        	return new String(txt, 0, dp);
    	}

    /**
     * Writes the low digits bits of weight into txt[0..digits) as '0' and '1', most significant
     * first; weight 5 with 3 digits gives '101'. The arithmetic shift leaves 0 for a value that
     * fit and -1 for a negative one, so -1 fills the width with ones. Any other remainder means
     * the value needs more digits and raises an Error. txt must have at least digits slots.
     */
    private static void formBitTxt(int weight, int digits, char[] txt) {
        	int loBit;
        	while (digits > 0) {
        		loBit = (weight & 1);
            	char c = (loBit == 1) ? '1' : '0';
            	digits--;
            	txt[digits] = c;
            	weight >>= 1;
        	}
        	if ((weight != 0) && (weight != -1)) {
        		throw new Error("SortWt.formBitTxt: not enough digits for sort-weight");
        	}
        }

    /**
     * Stores the four raw level texts for one char code in the sequence's table, replacing any row
     * already there. The texts keep their labelled decimal form until transform rewrites them, and
     * each comma-separated item is one position the char contributes at that level.
     */
    private static void init(SortSeq seq, int unit,
                     String rawSrtWtTxtForLev1,
                     String rawSrtWtTxtForLev2,
                     String rawSrtWtTxtForLev3,
                     String rawSrtWtTxtForLev4) {
       	SortWtRow row = sortWt.new SortWtRow();
       	row.lev1 = rawSrtWtTxtForLev1;
       	row.lev2 = rawSrtWtTxtForLev2;
       	row.lev3 = rawSrtWtTxtForLev3;
       	row.lev4 = rawSrtWtTxtForLev4;
       	seq.table[unit] = row;
    }
    
    /**
     * Keeps list as a sorted set of strings under String.compareTo, comparing char by char, so '0'
     * sorts before '0000' and '10' before '9'.
     */
    private static void insertIntoSortedList(ArrayList list, String text) {
    	int pos = positionInSortedList(list, text);
    	int len = list.size();
    	// The text goes in at the end, or before the first element greater than it. When the
    	// element found is equal, the text is dropped, so the list holds each value once.
    	if (pos >= len) {
    		list.add(pos, text);
    	} else {
    		String data = (String) list.get(pos);
    		if (data.compareTo(text) != 0) {
    			list.add(pos, text);
    		}
    	}
    }
        
    /**
     * Returns the smallest n for which 2 to the power n is at least value; 1 gives 0, 4 gives 2
     * and 26 gives 5. transform passes the count of distinct values plus one, so the ordinals
     * 1..count fit in n bits.
     */
    private static int logBase2(int value) {
        	if (value < 1) {
        		throw new Error("SortWt.logBase2: invalid value (" + value + ")");
        	}
        	int log = 0;
        	int power = 1;
        	while (power < value) {
        		log++;
        		power <<= 1;
        	}
    		return log;
        }

    /**
     * Linear scan that returns the index of the first element not less than pattern, or the list
     * size when every element is smaller. Both the insertion of values and the lookup of ordinals
     * rely on this position.
     */
    private static int positionInSortedList(ArrayList list, String pattern) {
        	int pos = 0;
        	int len = list.size();
        	while (pos < len) {
        		String listPattern = (String) list.get(pos);
        		if (listPattern.compareTo(pattern) >= 0) return pos;
        		pos++;
        	}
        	return pos;
        }

    /**
     * Replaces each comma item of decWtTxt with its ordinal in patternList, counting from 1,
     * written in digitsInLevel bits, and joins the results, with '+' between them in debug mode.
     * Example for sequence 83 level 1: '31101' is at index 0, so it becomes '00001'. Every item
     * must already be in the list; transform ensures this by filling the lists from the same rows
     * first.
     */
    private static String toBitPattern(ArrayList patternList, int digitsInLevel, String decWtTxt) {
        	String wtText = "";
        	char[] wtBits = new char[digitsInLevel];
        	char[] src = decWtTxt.toCharArray();
        	int len = src.length;
        	for (int sp = 0; sp < len; ) {
        		int cp;
        		for (cp = sp; cp < len; cp++) {
        			char sc = src[cp];
        			if (sc == ',') break;
        		}
        		int cnt = (cp - sp);
        		String item = new String(src,sp,cnt);
        		int pos = positionInSortedList(patternList, item);
        		String pattern = (String) patternList.get(pos);
        		if (pattern.compareTo(item) != 0) {
        			throw new Error("SortWt.toBitPattern: item not found");
        		}
        		int ordinal = (pos + 1);
        		formBitTxt(ordinal, digitsInLevel, wtBits);
        		if (debug) {
        			// sp is 0 only for the first item, so the '+' falls between items and never in
        			// front of them.
        			if (sp != 0) wtText = wtText + "+";
        		}
        		wtText = wtText + new String(wtBits, 0, digitsInLevel);
        		sp = cp + 1;
        	}
        	return wtText;
        }

    /**
     * Turns a table of raw texts into bit texts in two passes over all 65536 slots. The first pass
     * strips each level to digits and commas and collects that level's distinct values. Widths,
     * delimiters and fillers are then computed from the list sizes, and the second pass replaces
     * each item with its ordinal. The second pass needs the finished lists, because an ordinal
     * depends on every value in the table. For sequence 83 the base level has 25 distinct values,
     * so cnt1 is logBase2(26) = 5.
     */
    private static void transform(SortSeq seq) {

        	ArrayList patternList1 = new ArrayList();
        	ArrayList patternList2 = new ArrayList();
        	ArrayList patternList3 = new ArrayList();
        	ArrayList patternList4 = new ArrayList();

        	SortWtRow[] table = seq.table;
        	int len = table.length;
        	for (int code = 0; code < len; code++) {
        		SortWtRow row = table[code];
        		if (row != null) {
        			String lev1 = extractDigitsAndCommas(row.lev1);
        			String lev2 = extractDigitsAndCommas(row.lev2);
        			String lev3 = extractDigitsAndCommas(row.lev3);
        			String lev4 = extractDigitsAndCommas(row.lev4);
        			// The stripped texts are stored back, so the second pass hands toBitPattern
        			// exactly the strings that went into the lists.
        			row.lev1 = lev1;
        			row.lev2 = lev2;
        			row.lev3 = lev3;
        			row.lev4 = lev4;
           			addRawWeightsToList(patternList1, lev1);
           			addRawWeightsToList(patternList2, lev2);
           			addRawWeightsToList(patternList3, lev3);
           			addRawWeightsToList(patternList4, lev4);
        		}
        	}

        	int len1 = patternList1.size();
        	int len2 = patternList2.size();
        	int len3 = patternList3.size();
        	int len4 = patternList4.size();

        	// A level with one distinct value gets logBase2(2) = 1, and a level with none gets 0,
        	// which is raised to 1; width 1 is the case written as 'X' throughout.
        	int cnt1 =  logBase2(len1 + 1);
        	if (cnt1 < 1) cnt1 = 1;
        	int cnt2 =  logBase2(len2 + 1);
        	if (cnt2 < 1) cnt2 = 1;
        	int cnt3 =  logBase2(len3 + 1);
        	if (cnt3 < 1) cnt3 = 1;
        	int cnt4 =  logBase2(len4 + 1);
        	if (cnt4 < 1) cnt4 = 1;

        	seq.cnt1 = cnt1;
        	seq.cnt2 = cnt2;
        	seq.cnt3 = cnt3;
        	seq.cnt4 = cnt4;

        	char[] tmp1 = new char[cnt1];
        	char[] tmp2 = new char[cnt2];
        	char[] tmp3 = new char[cnt3];
        	char[] tmp4 = new char[cnt4];

        	formBitTxt(0, cnt1, tmp1);
        	// Width 1 uses the placeholder 'X' for the delimiter, the filler and every row, so
        	// such a level adds one character per item whatever its value. Under sequence 83 the
        	// diacritic and tone levels are like this.
        	seq.dlm1 = (cnt1 <= 1) ? "X" : new String(tmp1);
        	formBitTxt(0, cnt2, tmp2);
        	seq.dlm2 = (cnt2 <= 1) ? "X" : new String(tmp2);
        	formBitTxt(0, cnt3, tmp3);
        	seq.dlm3 = (cnt3 <= 1) ? "X" : new String(tmp3);
        	formBitTxt(0, cnt4, tmp4);
        	seq.dlm4 = (cnt4 <= 1) ? "X" : new String(tmp4);

        	// -1 shifts to -1, so formBitTxt accepts it and fills the width with ones, the largest
        	// value that width holds; for width 5 the filler is '11111'.
        	formBitTxt(-1, cnt1, tmp1);
        	seq.max1 = (cnt1 <= 1) ? "X" : new String(tmp1);
        	formBitTxt(-1, cnt2, tmp2);
        	seq.max2 = (cnt2 <= 1) ? "X" : new String(tmp2);
        	formBitTxt(-1, cnt3, tmp3);
        	seq.max3 = (cnt3 <= 1) ? "X" : new String(tmp3);
        	formBitTxt(-1, cnt4, tmp4);
        	seq.max4 = (cnt4 <= 1) ? "X" : new String(tmp4);

        	// The bound 0xFFFF matches the 0x10000 rows the static initializer allocates for each
        	// table, so every slot is visited.
        	for (int k = 0; k <= 0xFFFF; k++) {
        		SortWtRow row = seq.table[k];
        		if (row != null) {
        			row.lev1 = (cnt1 <= 1) ? "X" : toBitPattern(patternList1, cnt1, row.lev1);
        			row.lev2 = (cnt2 <= 1) ? "X" : toBitPattern(patternList2, cnt2, row.lev2);
        			row.lev3 = (cnt3 <= 1) ? "X" : toBitPattern(patternList3, cnt3, row.lev3);
        			row.lev4 = (cnt4 <= 1) ? "X" : toBitPattern(patternList4, cnt4, row.lev4);
        		}
        	}
        }

 static {
        // default sorting
    	SortSeq seq00 = sortWt.new SortSeq();
    	// Builds three sequences and fills them with init. Each table is transformed only after
    	// all its rows are in, because widths and ordinals depend on every row of that table.
    	SortSeq seq78 = sortWt.new SortSeq();
    	SortSeq seq83 = sortWt.new SortSeq();

    	// With 0x10000 slots, any char value used as an index in toSortWt is in range.
    	seq00.table = new SortWtRow[0x10000];
    	seq78.table = new SortWtRow[0x10000];
    	seq83.table = new SortWtRow[0x10000];

    	// These slot numbers are the values toSortWt accepts after stripping an optional '/C'
    	// prefix.
    	sortSeq[0] = seq00;
    	sortSeq[78] = seq78;
    	sortSeq[83] = seq83;

        // digits
        init(seq00, 0x0020, "base: 0-00-0", "diacritic: 0000", "tone: 0", "case: 0"); // space
        // Base texts such as '1-00-0' reduce to '1000'. In these rows the leading group digit (0
        // for space, 1 for digits, 2 Latin, 3 Greek, 4 Cyrillic) decides the order between groups
        // in the sorted list. Sequence 0 ends up with 93 distinct base values and so a 7-bit base
        // level.
        init(seq00, 0x0030, "base: 1-00-0", "diacritic: 0000", "tone: 0", "case: 0"); // 0
        init(seq00, 0x0031, "base: 1-01-0", "diacritic: 0000", "tone: 0", "case: 0"); // 1
        init(seq00, 0x0032, "base: 1-02-0", "diacritic: 0000", "tone: 0", "case: 0"); // 2
        init(seq00, 0x0033, "base: 1-03-0", "diacritic: 0000", "tone: 0", "case: 0"); // 3
        init(seq00, 0x0034, "base: 1-04-0", "diacritic: 0000", "tone: 0", "case: 0"); // 4
        init(seq00, 0x0035, "base: 1-05-0", "diacritic: 0000", "tone: 0", "case: 0"); // 5
        init(seq00, 0x0036, "base: 1-06-0", "diacritic: 0000", "tone: 0", "case: 0"); // 6
        init(seq00, 0x0037, "base: 1-07-0", "diacritic: 0000", "tone: 0", "case: 0"); // 7
        init(seq00, 0x0038, "base: 1-08-0", "diacritic: 0000", "tone: 0", "case: 0"); // 8
        init(seq00, 0x0039, "base: 1-09-0", "diacritic: 0000", "tone: 0", "case: 0"); // 9

        // latin letters
        init(seq00, 0x0041, "base: 2-01-0", "diacritic: 0000", "tone: 0", "case: 2"); // A
        // Upper and lower case share the base and diacritic texts and differ only in the fourth
        // text, so their keys differ only in the last level.
        init(seq00, 0x0061, "base: 2-01-0", "diacritic: 0000", "tone: 0", "case: 5"); // a
        // Nonzero diacritic values order the accented forms after the plain letter with the same
        // base.
        init(seq00, 0x00C0, "base: 2-01-0", "diacritic: 0001", "tone: 0", "case: 2"); // A grave
        init(seq00, 0x00E0, "base: 2-01-0", "diacritic: 0001", "tone: 0", "case: 5"); // a grave
        init(seq00, 0x00C1, "base: 2-01-0", "diacritic: 0002", "tone: 0", "case: 2"); // A acute
        init(seq00, 0x00E1, "base: 2-01-0", "diacritic: 0002", "tone: 0", "case: 5"); // a acute
        init(seq00, 0x00C2, "base: 2-01-0", "diacritic: 0003", "tone: 0", "case: 2"); // A circumflex
        init(seq00, 0x00E2, "base: 2-01-0", "diacritic: 0003", "tone: 0", "case: 5"); // a circumflex
        init(seq00, 0x00C3, "base: 2-01-0", "diacritic: 0004", "tone: 0", "case: 2"); // A tilde
        init(seq00, 0x00E3, "base: 2-01-0", "diacritic: 0004", "tone: 0", "case: 5"); // a tilde
        init(seq00, 0x00C4, "base: 2-01-0", "diacritic: 0005", "tone: 0", "case: 2"); // A umlaut
        init(seq00, 0x00E4, "base: 2-01-0", "diacritic: 0005", "tone: 0", "case: 5"); // a umlaut
        init(seq00, 0x00C5, "base: 2-01-0", "diacritic: 0006", "tone: 0", "case: 2"); // A ring
        init(seq00, 0x00E5, "base: 2-01-0", "diacritic: 0006", "tone: 0", "case: 5"); // a ring

        // Two comma items give the char two positions at every level, with base values matching
        // 'A' followed by 'E'; toSortWt's overshoot test lets such a row in only while the key
        // stays within the allowed overshoot.
        init(seq00, 0x00C6, "base: 2-01-0,2-05-0", "diacritic: 0000,0000", "tone: 0,0", "case: 2,2"); // AE diphthong
        init(seq00, 0x00E6, "base: 2-01-0,2-05-0", "diacritic: 0000,0000", "tone: 0,0", "case: 5,5"); // ae diphthong

        init(seq00, 0x0042, "base: 2-02-0", "diacritic: 0000", "tone: 0", "case: 2"); // B
        init(seq00, 0x0062, "base: 2-02-0", "diacritic: 0000", "tone: 0", "case: 5"); // b

        init(seq00, 0x0043, "base: 2-03-0", "diacritic: 0000", "tone: 0", "case: 2"); // C
        init(seq00, 0x0063, "base: 2-03-0", "diacritic: 0000", "tone: 0", "case: 5"); // c
        init(seq00, 0x00C7, "base: 2-03-0", "diacritic: 0001", "tone: 0", "case: 2"); // C cedilla
        init(seq00, 0x00E7, "base: 2-03-0", "diacritic: 0001", "tone: 0", "case: 5"); // c cedilla

        init(seq00, 0x0044, "base: 2-04-0", "diacritic: 0000", "tone: 0", "case: 2"); // D
        init(seq00, 0x0064, "base: 2-04-0", "diacritic: 0000", "tone: 0", "case: 5"); // d
        init(seq00, 0x00D0, "base: 2-04-0", "diacritic: 0001", "tone: 0", "case: 2"); // D edh
        init(seq00, 0x00F0, "base: 2-04-0", "diacritic: 0001", "tone: 0", "case: 5"); // d edh

        init(seq00, 0x0045, "base: 2-05-0", "diacritic: 0000", "tone: 0", "case: 2"); // E
        init(seq00, 0x0065, "base: 2-05-0", "diacritic: 0000", "tone: 0", "case: 5"); // e
        init(seq00, 0x00C8, "base: 2-05-0", "diacritic: 0001", "tone: 0", "case: 2"); // E grave
        init(seq00, 0x00E8, "base: 2-05-0", "diacritic: 0001", "tone: 0", "case: 5"); // e grave
        init(seq00, 0x00C9, "base: 2-05-0", "diacritic: 0002", "tone: 0", "case: 2"); // E acute
        init(seq00, 0x00E9, "base: 2-05-0", "diacritic: 0002", "tone: 0", "case: 5"); // e acute
        init(seq00, 0x00CA, "base: 2-05-0", "diacritic: 0003", "tone: 0", "case: 2"); // E circumflex
        init(seq00, 0x00EA, "base: 2-05-0", "diacritic: 0003", "tone: 0", "case: 5"); // e circumflex
        init(seq00, 0x00CB, "base: 2-05-0", "diacritic: 0005", "tone: 0", "case: 2"); // E umlaut
        init(seq00, 0x00EB, "base: 2-05-0", "diacritic: 0005", "tone: 0", "case: 5"); // e umlaut

        init(seq00, 0x0046, "base: 2-06-0", "diacritic: 0000", "tone: 0", "case: 2"); // F
        init(seq00, 0x0066, "base: 2-06-0", "diacritic: 0000", "tone: 0", "case: 5"); // f

        init(seq00, 0x0047, "base: 2-07-0", "diacritic: 0000", "tone: 0", "case: 2"); // G
        init(seq00, 0x0067, "base: 2-07-0", "diacritic: 0000", "tone: 0", "case: 5"); // g

        init(seq00, 0x0048, "base: 2-08-0", "diacritic: 0000", "tone: 0", "case: 2"); // H
        init(seq00, 0x0068, "base: 2-08-0", "diacritic: 0000", "tone: 0", "case: 5"); // h

        init(seq00, 0x0049, "base: 2-09-0", "diacritic: 0000", "tone: 0", "case: 2"); // I
        init(seq00, 0x0069, "base: 2-09-0", "diacritic: 0000", "tone: 0", "case: 5"); // i
        init(seq00, 0x00CC, "base: 2-09-0", "diacritic: 0001", "tone: 0", "case: 2"); // I grave
        init(seq00, 0x00EC, "base: 2-09-0", "diacritic: 0001", "tone: 0", "case: 5"); // i grave
        init(seq00, 0x00CD, "base: 2-09-0", "diacritic: 0002", "tone: 0", "case: 2"); // I acute
        init(seq00, 0x00ED, "base: 2-09-0", "diacritic: 0002", "tone: 0", "case: 5"); // i acute
        init(seq00, 0x00CE, "base: 2-09-0", "diacritic: 0003", "tone: 0", "case: 2"); // I circumflex
        init(seq00, 0x00EE, "base: 2-09-0", "diacritic: 0003", "tone: 0", "case: 5"); // i circumflex
        init(seq00, 0x00CF, "base: 2-09-0", "diacritic: 0005", "tone: 0", "case: 2"); // I umlaut
        init(seq00, 0x00EF, "base: 2-09-0", "diacritic: 0005", "tone: 0", "case: 5"); // i umlaut

        init(seq00, 0x004A, "base: 2-10-0", "diacritic: 0000", "tone: 0", "case: 2"); // J
        init(seq00, 0x006A, "base: 2-10-0", "diacritic: 0000", "tone: 0", "case: 5"); // j

        init(seq00, 0x004B, "base: 2-11-0", "diacritic: 0000", "tone: 0", "case: 2"); // K
        init(seq00, 0x006B, "base: 2-11-0", "diacritic: 0000", "tone: 0", "case: 5"); // k

        init(seq00, 0x004C, "base: 2-12-0", "diacritic: 0000", "tone: 0", "case: 2"); // L
        init(seq00, 0x006C, "base: 2-12-0", "diacritic: 0000", "tone: 0", "case: 5"); // l

        init(seq00, 0x004D, "base: 2-13-0", "diacritic: 0000", "tone: 0", "case: 2"); // M
        init(seq00, 0x006D, "base: 2-13-0", "diacritic: 0000", "tone: 0", "case: 5"); // m

        init(seq00, 0x004E, "base: 2-14-0", "diacritic: 0000", "tone: 0", "case: 2"); // N
        init(seq00, 0x006E, "base: 2-14-0", "diacritic: 0000", "tone: 0", "case: 5"); // n
        init(seq00, 0x00D1, "base: 2-14-0", "diacritic: 0001", "tone: 0", "case: 2"); // N tilde
        init(seq00, 0x00F1, "base: 2-14-0", "diacritic: 0001", "tone: 0", "case: 5"); // n tilde

        init(seq00, 0x004F, "base: 2-15-0", "diacritic: 0000", "tone: 0", "case: 2"); // O
        init(seq00, 0x006F, "base: 2-15-0", "diacritic: 0000", "tone: 0", "case: 5"); // o
        init(seq00, 0x00D2, "base: 2-15-0", "diacritic: 0001", "tone: 0", "case: 2"); // O grave
        init(seq00, 0x00F2, "base: 2-15-0", "diacritic: 0001", "tone: 0", "case: 5"); // o grave
        init(seq00, 0x00D3, "base: 2-15-0", "diacritic: 0002", "tone: 0", "case: 2"); // O acute
        init(seq00, 0x00F3, "base: 2-15-0", "diacritic: 0002", "tone: 0", "case: 5"); // o acute
        init(seq00, 0x00D4, "base: 2-15-0", "diacritic: 0003", "tone: 0", "case: 2"); // O circumflex
        init(seq00, 0x00F4, "base: 2-15-0", "diacritic: 0003", "tone: 0", "case: 5"); // o circumflex
        init(seq00, 0x00D5, "base: 2-15-0", "diacritic: 0004", "tone: 0", "case: 2"); // O tilde
        init(seq00, 0x00F5, "base: 2-15-0", "diacritic: 0004", "tone: 0", "case: 5"); // o tilde
        init(seq00, 0x00D6, "base: 2-15-0", "diacritic: 0005", "tone: 0", "case: 2"); // O umlaut
        init(seq00, 0x00D8, "base: 2-15-0", "diacritic: 0005", "tone: 0", "case: 2"); // O slash
        init(seq00, 0x00F6, "base: 2-15-0", "diacritic: 0005", "tone: 0", "case: 5"); // o umlaut
        init(seq00, 0x00F8, "base: 2-15-0", "diacritic: 0005", "tone: 0", "case: 5"); // o slash

        init(seq00, 0x0152, "base: 2-15-0,2-05-0", "diacritic: 0000,0000", "tone: 0,0", "case: 2,2"); // OE diphthong
        init(seq00, 0x0153, "base: 2-15-0,2-05-0", "diacritic: 0000,0000", "tone: 0,0", "case: 5,5"); // oe diphthong

        init(seq00, 0x0050, "base: 2-16-0", "diacritic: 0000", "tone: 0", "case: 2"); // P
        init(seq00, 0x0070, "base: 2-16-0", "diacritic: 0000", "tone: 0", "case: 5"); // p

        init(seq00, 0x0051, "base: 2-17-0", "diacritic: 0000", "tone: 0", "case: 2"); // Q
        init(seq00, 0x0071, "base: 2-17-0", "diacritic: 0000", "tone: 0", "case: 5"); // q

        init(seq00, 0x0052, "base: 2-18-0", "diacritic: 0000", "tone: 0", "case: 2"); // R
        init(seq00, 0x0072, "base: 2-18-0", "diacritic: 0000", "tone: 0", "case: 5"); // r

        init(seq00, 0x0053, "base: 2-19-0", "diacritic: 0000", "tone: 0", "case: 2"); // S
        init(seq00, 0x0073, "base: 2-19-0", "diacritic: 0000", "tone: 0", "case: 5"); // s
        // The s-s ligature gets two items per level, both carrying the base value of 's'.
        init(seq00, 0x00DF, "base: 2-19-0,2-19-0", "diacritic: 0000,0000", "tone: 0,0", "case: 5,5"); // s-s ligature

        init(seq00, 0x0054, "base: 2-20-0", "diacritic: 0000", "tone: 0", "case: 2"); // T
        init(seq00, 0x0074, "base: 2-20-0", "diacritic: 0000", "tone: 0", "case: 5"); // t

        init(seq00, 0x0055, "base: 2-21-0", "diacritic: 0000", "tone: 0", "case: 2"); // U
        init(seq00, 0x0075, "base: 2-21-0", "diacritic: 0000", "tone: 0", "case: 5"); // u
        init(seq00, 0x00D9, "base: 2-21-0", "diacritic: 0001", "tone: 0", "case: 2"); // U grave
        init(seq00, 0x00F9, "base: 2-21-0", "diacritic: 0001", "tone: 0", "case: 5"); // u grave
        init(seq00, 0x00DA, "base: 2-21-0", "diacritic: 0002", "tone: 0", "case: 2"); // U acute
        init(seq00, 0x00FA, "base: 2-21-0", "diacritic: 0002", "tone: 0", "case: 5"); // u acute
        init(seq00, 0x00DB, "base: 2-21-0", "diacritic: 0003", "tone: 0", "case: 2"); // U circumflex
        init(seq00, 0x00FB, "base: 2-21-0", "diacritic: 0003", "tone: 0", "case: 5"); // u circumflex
        init(seq00, 0x00DC, "base: 2-21-0", "diacritic: 0005", "tone: 0", "case: 2"); // U umlaut
        init(seq00, 0x00FC, "base: 2-21-0", "diacritic: 0005", "tone: 0", "case: 5"); // u umlaut

        init(seq00, 0x0056, "base: 2-22-0", "diacritic: 0000", "tone: 0", "case: 2"); // V
        init(seq00, 0x0076, "base: 2-22-0", "diacritic: 0000", "tone: 0", "case: 5"); // v

        init(seq00, 0x0057, "base: 2-23-0", "diacritic: 0000", "tone: 0", "case: 2"); // W
        init(seq00, 0x0077, "base: 2-23-0", "diacritic: 0000", "tone: 0", "case: 5"); // w

        init(seq00, 0x0058, "base: 2-24-0", "diacritic: 0000", "tone: 0", "case: 2"); // X
        init(seq00, 0x0078, "base: 2-24-0", "diacritic: 0000", "tone: 0", "case: 5"); // x

        init(seq00, 0x0059, "base: 2-25-0", "diacritic: 0000", "tone: 0", "case: 2"); // Y
        init(seq00, 0x0079, "base: 2-25-0", "diacritic: 0000", "tone: 0", "case: 5"); // y
        init(seq00, 0x00DD, "base: 2-25-0", "diacritic: 0002", "tone: 0", "case: 2"); // Y acute
        init(seq00, 0x00FD, "base: 2-25-0", "diacritic: 0002", "tone: 0", "case: 5"); // y acute
        init(seq00, 0x00FF, "base: 2-25-0", "diacritic: 0005", "tone: 0", "case: 5"); // y umlaut

        init(seq00, 0x005A, "base: 2-26-0", "diacritic: 0000", "tone: 0", "case: 2"); // Z
        init(seq00, 0x007A, "base: 2-26-0", "diacritic: 0000", "tone: 0", "case: 5"); // z

        // greek letters
        init(seq00, 0x0391, "base: 3-11-01", "case: 3", "tone: 0", "diacritic: 0000"); // alpha
        // The Greek rows of this sequence pass the case text second and the diacritic text fourth.
        // Since the labels are stripped, their case values are ordered in level 2 and their
        // diacritics in level 4, in the same lists as the other rows' diacritic and case values.
        init(seq00, 0x0386, "base: 3-11-01", "case: 3", "tone: 0", "diacritic: 0002"); // alpha acute
        init(seq00, 0x03B1, "base: 3-11-01", "case: 5", "tone: 0", "diacritic: 0000"); // alpha
        init(seq00, 0x03AC, "base: 3-11-01", "case: 5", "tone: 0", "diacritic: 0002"); // alpha acute

        init(seq00, 0x0392, "base: 3-11-02", "case: 3", "tone: 0", "diacritic: 0000"); // beta
        init(seq00, 0x03B2, "base: 3-11-02", "case: 5", "tone: 0", "diacritic: 0000"); 

        init(seq00, 0x0393, "base: 3-11-03", "case: 3", "tone: 0", "diacritic: 0000"); // gamma
        init(seq00, 0x03B3, "base: 3-11-03", "case: 5", "tone: 0", "diacritic: 0000");

        init(seq00, 0x0394, "base: 3-11-04", "case: 3", "tone: 0", "diacritic: 0000");
        init(seq00, 0x03B4, "base: 3-11-04", "case: 5", "tone: 0", "diacritic: 0000"); // delta

        init(seq00, 0x0395, "base: 3-11-05", "case: 3", "tone: 0", "diacritic: 0000");
        init(seq00, 0x0388, "base: 3-11-05", "case: 3", "tone: 0", "diacritic: 0002"); // epsilon acute
        init(seq00, 0x03B5, "base: 3-11-05", "case: 5", "tone: 0", "diacritic: 0000"); // epsilon
        init(seq00, 0x03AD, "base: 3-11-05", "case: 5", "tone: 0", "diacritic: 0002"); // epsilon acute

        init(seq00, 0x0396, "base: 3-11-06", "case: 3", "tone: 0", "diacritic: 0000"); // zeta
        init(seq00, 0x03B6, "base: 3-11-06", "case: 5", "tone: 0", "diacritic: 0000");

        init(seq00, 0x0397, "base: 3-11-07", "case: 3", "tone: 0", "diacritic: 0000"); // eta
        init(seq00, 0x0389, "base: 3-11-07", "case: 3", "tone: 0", "diacritic: 0002"); // eta acute
        init(seq00, 0x03B7, "base: 3-11-07", "case: 5", "tone: 0", "diacritic: 0000");
        init(seq00, 0x03AE, "base: 3-11-07", "case: 5", "tone: 0", "diacritic: 0002"); // eta acute

        init(seq00, 0x0398, "base: 3-11-08", "case: 3", "tone: 0", "diacritic: 0000"); // theta
        init(seq00, 0x03B8, "base: 3-11-08", "case: 5", "tone: 0", "diacritic: 0000");

        init(seq00, 0x0399, "base: 3-11-09", "case: 3", "tone: 0", "diacritic: 0000"); // iota
        init(seq00, 0x03AA, "base: 3-11-09", "case: 3", "tone: 0", "diacritic: 0001"); // iota diaresis
        init(seq00, 0x038A, "base: 3-11-09", "case: 3", "tone: 0", "diacritic: 0002"); // iota acute
        init(seq00, 0x03B9, "base: 3-11-09", "case: 5", "tone: 0", "diacritic: 0000"); // iota
        init(seq00, 0x03CA, "base: 3-11-09", "case: 5", "tone: 0", "diacritic: 0001"); // iota diaresis
        init(seq00, 0x03AF, "base: 3-11-09", "case: 5", "tone: 0", "diacritic: 0002"); // iota acute
        init(seq00, 0x0390, "base: 3-11-09", "case: 5", "tone: 0", "diacritic: 0003"); // iota diaresis acute

        init(seq00, 0x039A, "base: 3-11-10", "case: 3", "tone: 0", "diacritic: 0000"); // kappa
        init(seq00, 0x03BA, "base: 3-11-10", "case: 5", "tone: 0", "diacritic: 0000");

        init(seq00, 0x039B, "base: 3-11-11", "case: 3", "tone: 0", "diacritic: 0000"); // lambda
        init(seq00, 0x03BB, "base: 3-11-11", "case: 5", "tone: 0", "diacritic: 0000");

        init(seq00, 0x039C, "base: 3-11-12", "case: 3", "tone: 0", "diacritic: 0000"); // mu
        init(seq00, 0x03BC, "base: 3-11-12", "case: 5", "tone: 0", "diacritic: 0000");

        init(seq00, 0x039D, "base: 3-11-13", "case: 3", "tone: 0", "diacritic: 0000"); // nu
        init(seq00, 0x03BD, "base: 3-11-13", "case: 5", "tone: 0", "diacritic: 0000");

        init(seq00, 0x039E, "base: 3-11-14", "case: 3", "tone: 0", "diacritic: 0000");
        init(seq00, 0x03BE, "base: 3-11-14", "case: 5", "tone: 0", "diacritic: 0000"); // xi

        init(seq00, 0x039F, "base: 3-11-15", "case: 3", "tone: 0", "diacritic: 0000"); // omicron
        init(seq00, 0x038C, "base: 3-11-15", "case: 3", "tone: 0", "diacritic: 0002"); // omicron acute
        init(seq00, 0x03BF, "base: 3-11-15", "case: 5", "tone: 0", "diacritic: 0000"); // omicron
        init(seq00, 0x03CC, "base: 3-11-15", "case: 5", "tone: 0", "diacritic: 0002"); // omicron accent

        init(seq00, 0x03A0, "base: 3-12-00", "case: 3", "tone: 0", "diacritic: 0000");
        init(seq00, 0x03C0, "base: 3-12-00", "case: 5", "tone: 0", "diacritic: 0000"); // pi

        init(seq00, 0x03A1, "base: 3-12-01", "case: 3", "tone: 0", "diacritic: 0000"); // rho
        init(seq00, 0x03C1, "base: 3-12-01", "case: 5", "tone: 0", "diacritic: 0000"); 

        init(seq00, 0x03A3, "base: 3-12-03", "case: 3", "tone: 0", "diacritic: 0000");
        // Final and medial sigma carry identical texts, so they produce identical weights.
        init(seq00, 0x03C2, "base: 3-12-03", "case: 5", "tone: 0", "diacritic: 0000"); // sigma final
        init(seq00, 0x03C3, "base: 3-12-03", "case: 5", "tone: 0", "diacritic: 0000"); // sigma

        init(seq00, 0x03A4, "base: 3-12-04", "case: 3", "tone: 0", "diacritic: 0000"); // tau
        init(seq00, 0x03C4, "base: 3-12-04", "case: 5", "tone: 0", "diacritic: 0000"); 

        init(seq00, 0x03A5, "base: 3-12-05", "case: 3", "tone: 0", "diacritic: 0000");
        init(seq00, 0x03AB, "base: 3-12-05", "case: 3", "tone: 0", "diacritic: 0001"); // upsilon diaresis
        init(seq00, 0x038E, "base: 3-12-05", "case: 3", "tone: 0", "diacritic: 0002"); // upsilon acute
        init(seq00, 0x03C5, "base: 3-12-05", "case: 5", "tone: 0", "diacritic: 0000"); // upsilon
        init(seq00, 0x03CB, "base: 3-12-05", "case: 5", "tone: 0", "diacritic: 0001"); // upsilon diaresis
        init(seq00, 0x03CD, "base: 3-12-05", "case: 5", "tone: 0", "diacritic: 0002"); // upsilon acute
        init(seq00, 0x03B0, "base: 3-12-05", "case: 5", "tone: 0", "diacritic: 0003"); // upsilon diaresis acute

        init(seq00, 0x03A6, "base: 3-12-06", "case: 3", "tone: 0", "diacritic: 0000"); // phi
        init(seq00, 0x03C6, "base: 3-12-06", "case: 5", "tone: 0", "diacritic: 0000"); 

        init(seq00, 0x03A7, "base: 3-12-07", "case: 3", "tone: 0", "diacritic: 0000"); // chi
        init(seq00, 0x03C7, "base: 3-12-07", "case: 5", "tone: 0", "diacritic: 0000");

        init(seq00, 0x03A8, "base: 3-12-08", "case: 3", "tone: 0", "diacritic: 0000"); // psi
        init(seq00, 0x03C8, "base: 3-12-08", "case: 5", "tone: 0", "diacritic: 0000"); 

        init(seq00, 0x03A9, "base: 3-12-09", "case: 3", "tone: 0", "diacritic: 0000"); // omega
        init(seq00, 0x038F, "base: 3-12-09", "case: 3", "tone: 0", "diacritic: 0002"); // omega acute
        init(seq00, 0x03C9, "base: 3-12-09", "case: 5", "tone: 0", "diacritic: 0000");
        init(seq00, 0x03CE, "base: 3-12-09", "case: 5", "tone: 0", "diacritic: 0002"); // omega acute

        // cyrillic letters
        init(seq00, 0x0410, "base: 4-01-00", "diacritic: 0000", "tone: 0", "case: 7"); // A
        // Cyrillic bases use the groups 01 and 02 with items 00 to 15, so the stripped texts are
        // all five digits and rise with the code point.
        init(seq00, 0x0430, "base: 4-01-00", "diacritic: 0000", "tone: 0", "case: 8"); // a

        init(seq00, 0x0411, "base: 4-01-01", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0431, "base: 4-01-01", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0412, "base: 4-01-02", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0432, "base: 4-01-02", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0413, "base: 4-01-03", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0433, "base: 4-01-03", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0414, "base: 4-01-04", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0434, "base: 4-01-04", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0415, "base: 4-01-05", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0435, "base: 4-01-05", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0416, "base: 4-01-06", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0436, "base: 4-01-06", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0417, "base: 4-01-07", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0437, "base: 4-01-07", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0418, "base: 4-01-08", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0438, "base: 4-01-08", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0419, "base: 4-01-09", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0439, "base: 4-01-09", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x041A, "base: 4-01-10", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x043A, "base: 4-01-10", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x041B, "base: 4-01-11", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x043B, "base: 4-01-11", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x041C, "base: 4-01-12", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x043C, "base: 4-01-12", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x041D, "base: 4-01-13", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x043D, "base: 4-01-13", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x041E, "base: 4-01-14", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x043E, "base: 4-01-14", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x041F, "base: 4-01-15", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x043F, "base: 4-01-15", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0420, "base: 4-02-00", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0440, "base: 4-02-00", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0421, "base: 4-02-01", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0441, "base: 4-02-01", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0422, "base: 4-02-02", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0442, "base: 4-02-02", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0423, "base: 4-02-03", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0443, "base: 4-02-03", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0424, "base: 4-02-04", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0444, "base: 4-02-04", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0425, "base: 4-02-05", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0445, "base: 4-02-05", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0426, "base: 4-02-06", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0446, "base: 4-02-06", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0427, "base: 4-02-07", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0447, "base: 4-02-07", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0428, "base: 4-02-08", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0448, "base: 4-02-08", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x0429, "base: 4-02-09", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x0449, "base: 4-02-09", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x042A, "base: 4-02-10", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x044A, "base: 4-02-10", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x042B, "base: 4-02-11", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x044B, "base: 4-02-11", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x042C, "base: 4-02-12", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x044C, "base: 4-02-12", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x042D, "base: 4-02-13", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x044D, "base: 4-02-13", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x042E, "base: 4-02-14", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x044E, "base: 4-02-14", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq00, 0x042F, "base: 4-02-15", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq00, 0x044F, "base: 4-02-15", "diacritic: 0000", "tone: 0", "case: 8");

        // cyrillic sort sequence
        init(seq78, 0x0410, "base: 4-01-00", "diacritic: 0000", "tone: 0", "case: 7"); // A
        // Sequence 78 holds only the 32 Cyrillic rows, so its base level has 32 values and needs
        // logBase2(33) = 6 bits; every other char is unmapped under 78.
        init(seq78, 0x0430, "base: 4-01-00", "diacritic: 0000", "tone: 0", "case: 8"); // a

        init(seq78, 0x0411, "base: 4-01-01", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0431, "base: 4-01-01", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0412, "base: 4-01-02", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0432, "base: 4-01-02", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0413, "base: 4-01-03", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0433, "base: 4-01-03", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0414, "base: 4-01-04", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0434, "base: 4-01-04", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0415, "base: 4-01-05", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0435, "base: 4-01-05", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0416, "base: 4-01-06", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0436, "base: 4-01-06", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0417, "base: 4-01-07", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0437, "base: 4-01-07", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0418, "base: 4-01-08", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0438, "base: 4-01-08", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0419, "base: 4-01-09", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0439, "base: 4-01-09", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x041A, "base: 4-01-10", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x043A, "base: 4-01-10", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x041B, "base: 4-01-11", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x043B, "base: 4-01-11", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x041C, "base: 4-01-12", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x043C, "base: 4-01-12", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x041D, "base: 4-01-13", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x043D, "base: 4-01-13", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x041E, "base: 4-01-14", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x043E, "base: 4-01-14", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x041F, "base: 4-01-15", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x043F, "base: 4-01-15", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0420, "base: 4-02-00", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0440, "base: 4-02-00", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0421, "base: 4-02-01", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0441, "base: 4-02-01", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0422, "base: 4-02-02", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0442, "base: 4-02-02", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0423, "base: 4-02-03", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0443, "base: 4-02-03", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0424, "base: 4-02-04", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0444, "base: 4-02-04", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0425, "base: 4-02-05", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0445, "base: 4-02-05", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0426, "base: 4-02-06", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0446, "base: 4-02-06", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0427, "base: 4-02-07", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0447, "base: 4-02-07", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0428, "base: 4-02-08", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0448, "base: 4-02-08", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x0429, "base: 4-02-09", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x0449, "base: 4-02-09", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x042A, "base: 4-02-10", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x044A, "base: 4-02-10", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x042B, "base: 4-02-11", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x044B, "base: 4-02-11", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x042C, "base: 4-02-12", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x044C, "base: 4-02-12", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x042D, "base: 4-02-13", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x044D, "base: 4-02-13", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x042E, "base: 4-02-14", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x044E, "base: 4-02-14", "diacritic: 0000", "tone: 0", "case: 8");

        init(seq78, 0x042F, "base: 4-02-15", "diacritic: 0000", "tone: 0", "case: 7");
        init(seq78, 0x044F, "base: 4-02-15", "diacritic: 0000", "tone: 0", "case: 8");

        // greek sort sequence
        init(seq83, 0x0391, "base: 3-11-01", "diacritic: 0000", "tone: 0", "case: 3"); // alpha
        // Accented and plain lowercase alpha carry the same texts here, so they weigh alike. The
        // diacritic and tone levels of this sequence hold one value each and become 'X'.
        init(seq83, 0x03AC, "base: 3-11-01", "diacritic: 0000", "tone: 0", "case: 5"); // alpha acute
        init(seq83, 0x03B1, "base: 3-11-01", "diacritic: 0000", "tone: 0", "case: 5"); // alpha

        init(seq83, 0x0392, "base: 3-11-02", "diacritic: 0000", "tone: 0", "case: 3"); // beta
        init(seq83, 0x03B2, "base: 3-11-02", "diacritic: 0000", "tone: 0", "case: 5"); 

        init(seq83, 0x0393, "base: 3-11-03", "diacritic: 0000", "tone: 0", "case: 3"); // gamma
        init(seq83, 0x03B3, "base: 3-11-03", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x0394, "base: 3-11-04", "diacritic: 0000", "tone: 0", "case: 3");
        init(seq83, 0x03B4, "base: 3-11-04", "diacritic: 0000", "tone: 0", "case: 5"); // delta

        init(seq83, 0x0395, "base: 3-11-05", "diacritic: 0000", "tone: 0", "case: 3");
        init(seq83, 0x03B5, "base: 3-11-05", "diacritic: 0000", "tone: 0", "case: 5"); // epsilon

        init(seq83, 0x0396, "base: 3-11-06", "diacritic: 0000", "tone: 0", "case: 3"); // zeta
        init(seq83, 0x03B6, "base: 3-11-06", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x0397, "base: 3-11-07", "diacritic: 0000", "tone: 0", "case: 3"); // eta
        init(seq83, 0x03B7, "base: 3-11-07", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x0398, "base: 3-11-08", "diacritic: 0000", "tone: 0", "case: 3"); // theta
        init(seq83, 0x03B8, "base: 3-11-08", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x0399, "base: 3-11-09", "diacritic: 0000", "tone: 0", "case: 3"); // iota
        init(seq83, 0x03B9, "base: 3-11-09", "diacritic: 0000", "tone: 0", "case: 5"); // iota

        init(seq83, 0x039A, "base: 3-11-10", "diacritic: 0000", "tone: 0", "case: 3"); // kappa
        init(seq83, 0x03BA, "base: 3-11-10", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x039B, "base: 3-11-11", "diacritic: 0000", "tone: 0", "case: 3"); // lambda
        init(seq83, 0x03BB, "base: 3-11-11", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x039C, "base: 3-11-12", "diacritic: 0000", "tone: 0", "case: 3"); // mu
        init(seq83, 0x03BC, "base: 3-11-12", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x039D, "base: 3-11-13", "diacritic: 0000", "tone: 0", "case: 3"); // nu
        init(seq83, 0x03BD, "base: 3-11-13", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x039E, "base: 3-11-14", "diacritic: 0000", "tone: 0", "case: 3");
        init(seq83, 0x03BE, "base: 3-11-14", "diacritic: 0000", "tone: 0", "case: 5"); // xi

        init(seq83, 0x039F, "base: 3-11-15", "diacritic: 0000", "tone: 0", "case: 3"); // omicron
        init(seq83, 0x03BF, "base: 3-11-15", "diacritic: 0000", "tone: 0", "case: 5"); // omicron

        init(seq83, 0x03A0, "base: 3-12-00", "diacritic: 0000", "tone: 0", "case: 3");
        init(seq83, 0x03C0, "base: 3-12-00", "diacritic: 0000", "tone: 0", "case: 5"); // pi

        init(seq83, 0x03A1, "base: 3-12-01", "diacritic: 0000", "tone: 0", "case: 3"); // rho
        init(seq83, 0x03C1, "base: 3-12-01", "diacritic: 0000", "tone: 0", "case: 5");

        // 0x03A2 gets its own base 3-12-02 here, which brings this sequence to 25 base values.
        init(seq83, 0x03A2, "base: 3-12-02", "diacritic: 0000", "tone: 0", "case: 3");
        init(seq83, 0x03C2, "base: 3-12-02", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x03A3, "base: 3-12-03", "diacritic: 0000", "tone: 0", "case: 3"); // sigma
        init(seq83, 0x03C3, "base: 3-12-03", "diacritic: 0000", "tone: 0", "case: 5"); // sigma

        init(seq83, 0x03A4, "base: 3-12-04", "diacritic: 0000", "tone: 0", "case: 3"); // tau
        init(seq83, 0x03C4, "base: 3-12-04", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x03A5, "base: 3-12-05", "diacritic: 0000", "tone: 0", "case: 3"); // upsilon
        init(seq83, 0x03C5, "base: 3-12-05", "diacritic: 0000", "tone: 0", "case: 5"); // upsilon

        init(seq83, 0x03A6, "base: 3-12-06", "diacritic: 0000", "tone: 0", "case: 3"); // phi
        init(seq83, 0x03C6, "base: 3-12-06", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x03A7, "base: 3-12-07", "diacritic: 0000", "tone: 0", "case: 3"); // chi
        init(seq83, 0x03C7, "base: 3-12-07", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x03A8, "base: 3-12-08", "diacritic: 0000", "tone: 0", "case: 3"); // psi
        init(seq83, 0x03C8, "base: 3-12-08", "diacritic: 0000", "tone: 0", "case: 5");

        init(seq83, 0x03A9, "base: 3-12-09", "diacritic: 0000", "tone: 0", "case: 3"); // omega
        init(seq83, 0x03C9, "base: 3-12-09", "diacritic: 0000", "tone: 0", "case: 5");

        // Each transform must come after every init for its table, because ordinals, widths,
        // delimiters and fillers come from the complete set of values; a row added later would
        // stay in raw decimal form.
        transform(seq00);
        transform(seq78);
        transform(seq83);
    }

    /**
     * Per-sequence state read by toSortWt: the bit width of each level, the all-zero delimiter and
     * all-ones filler per level ('X' when the width is 1), and the row table indexed by char.
     * transform sets the widths, delimiters and fillers.
     */
    private class SortSeq
    {
    	/**
    	 * Width in bits of one item at each level, at least 1 after transform.
    	 */
    	int cnt1;
    	int cnt2;
    	int cnt3;
    	int cnt4;

    	/**
    	 * All zeros of the level's width, closing that level in a key.
    	 */
    	String dlm1;
    	String dlm2;
    	String dlm3;
    	String dlm4;

    	/**
    	 * All ones of the level's width, used for an unmapped char and for a key whose chars were
    	 * all ignored.
    	 */
    	String max1;
    	String max2;
    	String max3;
    	String max4;

    	String seqBits;
    	/**
    	 * One slot per char value; null means the char has no weights in this sequence.
    	 */
    	SortWtRow[] table;
    }

    /**
     * Weights of one char, one text per level. After init these are raw labelled decimals; after
     * transform each is the joined bit text of its items' ordinals, or 'X'.
     */
    private class SortWtRow
    {
    	String lev1;
    	String lev2;
    	String lev3;
    	String lev4;
    }
}

package com.quavilor.encoding;

import com.quavilor.util.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Translation tables between MARC graphic-set code points and UCS-2. A MARC quark packs the set in
 * its top byte and a 24-bit code point below it.
 */
public final class MarcInfo
{
	// escape sequence begin and end markers
	public static final char MECCA_ESC_BEGIN = 0x25B6;	// right-pointing triangle
	public static final char MECCA_ESC_END   = 0x25C0;	// left-pointing triangle
	static final char SPACER_MARKER = 0x3; // ETX - ^C

	private static final int C0 = 0x20;
	private static final int C1 = 0x7f;

	// true for each graphic set that is invoked into the high half
	final boolean[] extendedGraphicSet = new boolean[0x100];

	// quark (Q) for MARC (M) byte pair (P) to UCS-2 (U) 16-bit Unicode quark ...
	private static final int[] defaultMpToUqMap = new int[0x80];
	/**
	 * Holds one 0x80-entry map per graphic set, indexed by the set byte. Sets with no rows share
	 * defaultMpToUqMap until written, so that array must never change in place.
	 */
	private final int[][] atlasOfMpToUqMaps = new int[0x80][];

	// quark for UCS-2 (U) to MARC (M) byte pair, indexed by UCS-2 code unit
	private final int[] ucToMq = new int[0x10000];

	// These maps are used for EACC
	private int eaccCount = 0;
	/**
	 * Kept in ascending order, which defineEaccToUcs2Translation enforces, because mpToUq
	 * binary-searches it. ucs2Qarks is parallel by index.
	 */
	private int[] eaccQarks = null;		// quarks for EACC code points
	private int[] ucs2Qarks = null;		// corresponding quarks for UCS-2 code points
	
    final boolean isUniMARC;
    final boolean isUsMarc;

	static {
		// control characters and space map to themselves
		for (byte cp = 0;        cp <= C0; ++cp)
			defaultMpToUqMap[cp] = cp;	// identity mappings
		// graphic characters default to the replacement character
		for (byte cp = 0x21;     cp < 0x7f; ++cp)
			defaultMpToUqMap[cp] = 0xfffd;	// U+FFFD replacement character
		defaultMpToUqMap[C1] = C1;	// identity mapping
	}

	MarcInfo(boolean unimarc)
	{
		isUniMARC = unimarc;
		isUsMarc = ! unimarc;
		
		// The tables are seeded before loading so that database rows overwrite the defaults. The
		// precedence passes must run last, since a later write to ucToMq wins.
		initializeUcToMqArray();
		initializeMpToUqAtlas();
		initializeExtendedGraphicSetArrayWithHardCodedData(unimarc);
		loadMarcToUcs2TranslationsFromDataBase(unimarc);

		// make sure that the ASCII and ANSEL encodings give the more common mappings
		// precedence over synonyms from odder encodings (by making the preferred
		// graphic sets last)
		byte ascii = (byte)(unimarc ? '@' : 'B');
    	// ANSEL goes first and ASCII second, so a character present in both ends up mapped to
    	// ASCII.
    	byte ansel = (byte)(unimarc ? 'P' : 'R');
    	giveGraphicSetPrecedenceOverSynonymsInUcs2ToMarcTranslations(ansel); // make preferred
    	giveGraphicSetPrecedenceOverSynonymsInUcs2ToMarcTranslations(ascii); // make preferred
	}

	// search for a synonym
	final int getSynonym(byte targetGraphicSet, byte sourceGraphicSet, int sourceCodePoint)
	{
		// get the target code point
		int targetUcs2Qark = mpToUq(sourceGraphicSet, sourceCodePoint);
		// 0xfffd is what unmapped graphic points read as, so no synonym can exist.
		if (targetUcs2Qark == 0xfffd)	// unknown mapping
			return 0;

		int mq;
		if (targetGraphicSet == 0x31)
		{
			// EACC
			int index = linearSearch(targetUcs2Qark, ucs2Qarks, ucs2Qarks == null ? -1 : ucs2Qarks.length-1);
			// The first match wins, which is the lowest EACC point because the arrays are sorted.
			// A result of 0 means there is no synonym.
			mq = (index < 0) ? 0 : (targetGraphicSet << 24) | eaccQarks[index];	// retrieve the EACC code point
		}
		else
		{
			int[] mpToUqMap = atlasOfMpToUqMaps[targetGraphicSet];
			int index = linearSearch(targetUcs2Qark, mpToUqMap, mpToUqMap.length - 1);
			// In single-byte maps the index is the code point itself.
			mq = (index < 0) ? 0 : (targetGraphicSet << 24) | index;
		}
		return mq;
	}
	
	// returns the tablename to query data; falls back to the older table
	// when marc_to_ucs2 can't be queried
	private String getTranslationTableName(Connection dbCon)
	{
		boolean marcToUcs2TableExistsAndInTheProperFormat;
		String tableName;
		try
		{
			// This is a probe query. Any SQLException, including a missing unimarc column, selects
			// ipac_marc_to_ucs2 instead.
			Statement statement = dbCon.createStatement();
			String query = "select count(unimarc) from marc_to_ucs2";
			ResultSet rs = statement.executeQuery(query);
			rs.close();
			statement.close();
			marcToUcs2TableExistsAndInTheProperFormat = true;
		} catch (SQLException e) {
			marcToUcs2TableExistsAndInTheProperFormat = false;
		}
		tableName = marcToUcs2TableExistsAndInTheProperFormat ? "marc_to_ucs2" : "ipac_marc_to_ucs2";
		return tableName;
	}

	// returns the UCS-2 16-bit Unicode quark (Ucs2Uq) for the supplied 24-bit MARC quark (Marc_3Mq)
	public final int mpToUq(byte gs, int b3)
	{
		// C1 controls are their own code points, U+0080..U+009F.
		if (gs == C1 && b3 < 0x20)
			return 0x80 | b3;
		// Below 0x80 this is a single-byte lookup. gs must be 0..0x7f or the array index fails.
		if (b3 < 0x80) {
			int[] mpToUqMap = atlasOfMpToUqMaps[gs];
			return mpToUqMap[b3];
		}

		// eacc
		if (gs != 0x31)
				throw new Error("only eacc is implemented as a multi-byte graphic set");
		// Only a zero top byte and 7-bit bytes pass. For example, 0x213021 passes and 0x21B021
		// throws.
		if ((b3 & 0xff808080) != 0)
			throw new Error("invalid eacc code point: " + Integer.toHexString(b3));
		int index = binarySearch(b3, eaccQarks, eaccQarks == null ? -1 : eaccQarks.length-1);
		return (index < 0) ? 0xfffd : ucs2Qarks[index];	// retrieve the UCS-2 code point
	}
	

	// returns a 32-bit quark for the supplied UCS-2 argument
	public final int uqToMq(int uq)
	{
		// Unmapped characters give 0, which put() renders in hex.
		if(uq >= 0 && uq <= 0xffff)
		{
			return ucToMq[(char)uq];
		}
		else if((uq & 0xf000f000) == 0xd000d000)
		{
			// Values whose two 16-bit halves both begin with hex D, such as 0xD800DC00, throw.
			// Other out-of-range values give 0.
			throw new Error("invalid ucs2 qark");
		}
		else
		{
			return 0;
		}
	}

	final int mqToUq(int mq)
	{		
		// Masking to 7 bits keeps gs non-negative for the array index.
		byte gs = (byte) ((mq & 0x7F000000) >> 24);
		int b3 = mq & 0x7F7F7F;
		int uq = mpToUq(gs, b3);
		return uq;
	}
	
	private final void defineEaccToUcs2Translation(byte gs, int b3, char uc)
	{
		if (gs != 0x31) throw new Error("graphic set is not eacc");
		// The -1 lets the first point through. After that, points must strictly ascend, so
		// duplicates throw too. eaccQarks must already be sized from the row count.
		int p3 = (eaccCount == 0) ? -1 : eaccQarks[eaccCount - 1];
		if (p3 >= b3)
			throw new Error("eacc code points not in order");
		eaccQarks[eaccCount] = b3;
		ucs2Qarks[eaccCount] = uc;
		++eaccCount;
	}

	private final void defineMarcToUcs2Translation(byte gs, int b3, char uc)
	{
		if (gs == 0x31) defineEaccToUcs2Translation(gs, b3, uc);
		else {
			// Only 0x21..0x7e are accepted, so controls, space and DEL keep their identity
			// mappings.
			if (b3 <= C0 || b3 >= C1) {
				throw new Error("invalid marc to ucs2 translation: ("
							+ toHex(gs, 2) + "," + toHex(b3, 6) + ") -> U+" + toHex(uc, 4));
			}
			int[] mpToUc = atlasOfMpToUqMaps[gs];
			// The map is copied on first write so that other sets still sharing the default map
			// are unaffected.
			if (mpToUc == defaultMpToUqMap) {
				int length = defaultMpToUqMap.length;
				mpToUc = new int[length];
				System.arraycopy(defaultMpToUqMap, 0, mpToUc, 0, length);
				atlasOfMpToUqMaps[gs] = mpToUc;
			}
			mpToUc[b3] = uc;
		}
	}

	// define a translation from unicode
	private final void defineUcs2ToMarcTranslation(char uc, byte gs, int b3)
	{
		int mq = (gs << 0x18) | b3;
		// For a given character, the last definition wins.
		ucToMq[uc] = mq;
	}

	private final void giveGraphicSetPrecedenceOverSynonymsInUcs2ToMarcTranslations(byte gs)
	{
		for (int cp = 0x21; cp <= 0x7e; ++cp) {
			int mq = (gs << 0x18) | cp;
			int uq = mqToUq(mq);
			// Unmapped points are skipped so that U+FFFD isn't remapped.
			if (uq != 0xfffd) {
				if (uq < 0) {
					throw new Error("marc to surrogate mappings not implemented yet");
				}
				char uc = (char) uq;
				ucToMq[uc] = mq;
			}
		}
	}

	private final int toMarcQarc(byte gs, int b3) { return (gs << 0x18) | b3; }
	private final int toUcs2Qark(char uc)         { return uc;                 }

	// load the marc to ucs2 translations from the database; on failure a trivial
	// ASCII mapping is set up instead
	protected void loadMarcToUcs2TranslationsFromDataBase(boolean unimarc)
	{
		Connection dbCon = null;
		Statement statement = null;
		ResultSet rs = null;
		ResultSet rs1 = null;

		try
		{
			dbCon = HzTranslationDataSource.getConnection();
			if (dbCon != null)
			{
				statement = dbCon.createStatement();
				if (statement != null)
				{
					String tableName = getTranslationTableName(dbCon);

					// count the EACC rows
					String marcFlagColName = unimarc ? "unimarc" : "us_marc";
					// EACC rows are counted first so that both arrays exist before any rows
					// arrive. With no EACC rows the arrays stay null.
					String query = "select count(*) from " + tableName
									+ " where " + marcFlagColName + " = 1 and marc_final_character = '31'";
					rs = statement.executeQuery(query);
					if (rs != null)
					{
						if (! rs.next()) {
							throw new Error("no result row returned by: " + query);
						}
						int size = rs.getInt(1);
						if (rs.next()) {
							throw new Error("multiple rows returned by: " + query);
						}
						if (size > 0) {
							eaccQarks = new int[size];
							ucs2Qarks = new int[size];
						}
					}

					// Populate the cache
					String query2 = "select marc_final_character,marc_code_point,ucs2_code_point from " + tableName
									+ " where " + marcFlagColName + " = 1";
					rs1 = statement.executeQuery(query2);
					if (rs1 != null)
					{
						final int colNumForMarcFinalChar   = rs1.findColumn("marc_final_character");
						final int colNumForMarcCodePoint   = rs1.findColumn("marc_code_point");
						final int colNumForUcs2CodePoint   = rs1.findColumn("ucs2_code_point");
						while (rs1.next())
						{
							String marcFinalChar   = rs1.getString(colNumForMarcFinalChar);
							if(marcFinalChar != null)
							{
								marcFinalChar = marcFinalChar.trim();
							}
							String marcCodePoint   = rs1.getString(colNumForMarcCodePoint);
							String ucs2CodePoint   = rs1.getString(colNumForUcs2CodePoint);

							try
							{
								final byte gs = (byte) codePointHexToInt(marcFinalChar, (char) 0);
								// '-' separators are skipped, so "21-30-21" reads as 0x213021.
								int mc = codePointHexToInt(marcCodePoint, '-');
								final char uc = (char) codePointHexToInt(ucs2CodePoint, (char) 0);
								// fold high-half code points into the low half
								if(mc >= 0xa0 && mc <= 0xff)
									mc = (mc & 0x7f);

								// High-half points were folded above, so 0xE1 becomes 0x61. A
								// value such as 0x213021 passes unchanged.
								defineUcs2ToMarcTranslation(uc, gs, mc);
								defineMarcToUcs2Translation(gs, mc, uc);
							}
							catch (Error e)
							{
								// An Error is not an Exception, so malformed rows escape the catch
								// below and abort construction instead of falling back.
								throw e;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// set up a trivial mapping
			Log.msg('e', this.getClass().getName(), " loadMarcToUcs2TranslationsFromDataBase", e.getLocalizedMessage());

			// This is a trivial mapping that should be valid on all platforms
			byte gs;
			// The fallback maps 0x21..0x7e to themselves in the ASCII set, on top of any rows
			// loaded before the failure.
			if(unimarc)
				gs  = (byte) '@';
			else
				gs  = (byte) 'B';
			for(int b3 = 0x21; b3 < 0x7f; ++b3)
			{
				char uc = (char) b3;
				defineMarcToUcs2Translation(gs, b3, uc);
				defineUcs2ToMarcTranslation(uc, gs, b3);
			}
		}
		finally
		{
			try
			{
				if (rs  != null) rs.close();
				if (rs1 != null) rs1.close();
				if (statement != null)
				{
					statement.close();
				}
			}
			catch(Exception e)
			{
				Log.msg('e', this.getClass().getName(), " loadMarcToUcs2TranslationsFromDataBase", e.getLocalizedMessage());
			}

			// Kept in its own try so that a failure closing the statement still releases the
			// connection.
			try
			{
				if (dbCon != null)
					HzTranslationDataSource.closeConnection();
			}
			catch(Exception e)
			{
				Log.msg('e', this.getClass().getName(), " loadMarcToUcs2TranslationsFromDataBase", e.getLocalizedMessage());
			}
		}
	}

	// look for the specified 'key' in the specified ordered 'list'.  If the value is found,
	// return the index of that value; otherwise return -1
	private static int binarySearch(int number, int[] list, int high)
	{
		// list must be in ascending order, and high is inclusive.
		if (list == null)
			return -1;
		int low = 0;             // Index of first element
		while (low <= high)
		{
			final int middle = (low + high) / 2; // Index of middle element
			final int value = list[middle];		 // Middle value

			if (number < value)				// Left half of arr
				high = middle-1;
			else if (number > value)		// Right half of arr
				low = middle+1;
			else // number == value
				return middle;
		}
		return -1;
	}

	/**
	 * Accepts hex digits in either case and skips characterToIgnore. Any other character throws.
	 */
	private static int codePointHexToInt(String s, int characterToIgnore)
	{
		int k, len, num, i;
		len = s.length();
		num = 0;
		for (k=0; k<len; ++k)
		{
			char c = s.charAt(k);
			if (c == characterToIgnore)
				continue;
			else if (c >= '0' && c <= '9')
				i = c - '0';
			else if (c >= 'A' && c <= 'F')
				i = c - 'A' + 10;
			else if (c >= 'a' && c <= 'f')
				i = c - 'a' + 10;
			else
				throw new Error("invalid hex digit '" + c + "' in '" + s + "'");
			num = (num << 4) | i;
		}
		return num;
	}

	// search for the specified 'number' in the 'list'.
	private static int linearSearch(int number, int[] list, int high)
	{
		// high is inclusive, and the first match is returned.
		if (list == null)
			return -1;
		for (int k=0; k<=high; ++k)
			if (list[k] == number)
				return k;
		return -1;
	}

	// hard-coded flags for the graphic sets that are invoked into the high half
	private void initializeExtendedGraphicSetArrayWithHardCodedData(boolean unimarc)
	{
		// Sets not listed stay false and are invoked into the low half.
		if (unimarc)
		{
				extendedGraphicSet['@']  = false;	// ascii
				extendedGraphicSet['P']  = true;    // ansel
				extendedGraphicSet['N']  = false;
				extendedGraphicSet['Q']  = true;
				extendedGraphicSet['S']  = false;
				extendedGraphicSet['M']  = false;
		}
		else
		{
			// US MARC
			extendedGraphicSet[0x31] = true;	// eacc
			extendedGraphicSet[0x32] = false;
			extendedGraphicSet[0x33] = false;
			extendedGraphicSet[0x34] = true;
			extendedGraphicSet['B']  = false;	// ascii
			extendedGraphicSet['N']  = false;
			extendedGraphicSet['Q']  = true;
			extendedGraphicSet['R']  = true;    // ansel
			extendedGraphicSet['S']  = false;
		}
	}

	// every graphic set starts out sharing the default map
	private void initializeMpToUqAtlas()
	{
		int len = atlasOfMpToUqMaps.length;
		for (int k=0; k<len; ++k)
			atlasOfMpToUqMaps[k] = defaultMpToUqMap;
	}

	/**
	 * C0 controls go under the pseudo set 0x20 and 0x80..0x9f under the pseudo set 0x7f, with the
	 * character itself as the code point.
	 */
	private void initializeUcToMqArray()
	{
		// control characters map to the control graphic sets
		for (char uc = 0x00; uc < 0x20; ++uc)
			ucToMq[uc] = (0x20 << 0x18) | uc;
		for (char uc = 0x80; uc < 0xa0; ++uc)
			ucToMq[uc] = (C1 << 0x18) | uc;
		// space and DEL
		ucToMq[0x0020] = 0x20000020;
		ucToMq[0x007f] = 0x2000007f;
		// NBSP - MARC and ASCII character set is deemed to have only one space
		ucToMq[0x00a0] = 0x20000020;	// NBSP -> SP
	}
	
	/**
	 * Output is fixed width and zero-padded, so toHex(0x41, 2) is "41". Leftover bits other than
	 * sign extension throw, so toHex(0x141, 2) fails.
	 */
	private String toHex(int num, int places)
	{
		if (places < 1 || places > 8)
			throw new Error("invalid number of places specfied");
		char[] buffer = new char[places];
		int bufPos = places;
		while (bufPos > 0) {
			int digitBits = (num & 0xf);
			char digitChar = (char) (digitBits > 9 ? 'A' + digitBits - 10 : '0' + digitBits);
			buffer[--bufPos] = digitChar;
			num = num >> 4;
		}
		if (num != 0 && num != -1) {
			throw new Error("insufficient places specified");
		}
		String result = new String(buffer);
		return result;
	}
}

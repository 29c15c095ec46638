package com.quavilor.encoding;

import java.io.CharConversionException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class is the class that is actually used to convert
 * marc data to local character encodings.  
 *
 */
public class MarcToCpXformArray implements Serializable
{
	/**
	 * The text "0x00", used as a marker meaning "emit nothing", not a character.
	 */
	public final String DROP_CHAR = "0x00";
	final static boolean cannonicalMode = false;	/**< indicates we want direct mapping of unicode points instead of cannonical decomposition. */
	final static int normalUnicodeDecomp = 0;
	private static final String blank = " ";
	
	/**
	 * One row of ala_to_cp.
	 */
	class CpXform implements Serializable
	{
		public String alaXString;
		public char ucs2OfAlaXStr;
		public String ucs2OfCpString;
		public boolean reversable;
		public String alphaIdxForm;
		public String keyWordIdxForm;

		public CpXform(String alaXStr, char ucs2OfAlaXStr, String ucs2OfCpString, boolean reversable, 
				String alphaIdxForm, String keyWordIdxForm)
		{
			alaXString = alaXStr; 
			this.ucs2OfAlaXStr = ucs2OfAlaXStr;
			this.ucs2OfCpString = ucs2OfCpString; 
			this.reversable = reversable;
			this.alphaIdxForm = alphaIdxForm;
			this.keyWordIdxForm = keyWordIdxForm;
		}
	}

	private String codePage = null;		/**< holds codepage of remote server. this is the codepage to 
				      which we are converting marc data */
	private CpConverter cpConverter = null;	/**< converts codepage bytes to unicode */
	private CpXform cpXformArray[] = null;	/**< the xform array that holds the rows read from the
					     ala_to_cp table */
	private byte marcData[]	=  new byte[24];/**< working storage for marc data in the process of crunching it. */
	/**
	 * Indexed by UCS-2 point; a value equal to cpXformArray.length means no mapping.
	 */
	private short xformLookup[] = null;	/**< stores indexes into the cpXformArray, by unicode point. */
	private int systemMarcType = -1;	/**< stores the current system marc type will be used to store global result for optimization */

	public MarcToCpXformArray()
	{
	}

	public MarcToCpXformArray(Connection dbConn)
	throws SQLException, UnsupportedEncodingException, CharConversionException
	{
		this();
		initXformArray(dbConn, null);
	}

	public MarcToCpXformArray(Connection dbConn, String dbCodePage)
	throws SQLException, UnsupportedEncodingException, CharConversionException
	{
		this();
		initXformArray(dbConn, dbCodePage);
	}

	/**
	 * Handles a character with no direct mapping.  If the folded form is a
	 * base character followed only by combining diacritics, the alpha form of
	 * the base character is returned; otherwise the drop string is returned.
	 */
	private String alaToCpUnknownChar(String alphaStr)
	{
		char ch;
		String alaStr = DROP_CHAR;

		if ((alphaStr == null) || (alphaStr.length() == 0))
			return alaStr;

		int i = 1;
		while (i < alphaStr.length())
		{
			ch = alphaStr.charAt(i);

			switch (ch)
			{
			case 0x0300:
			case 0x0301:
			case 0x0302:
			case 0x0303:
			case 0x0304:
			case 0x0306:
			case 0x0307:
			case 0x0308:
			case 0x0309:
			case 0x030A:
			case 0x030B:
			case 0x030C:
			case 0x0310:
			case 0x0313:
			case 0x0315:
			case 0x031C:
			case 0x0323:
			case 0x0324:
			case 0x0325:
			case 0x0326:
			case 0x0327:
			case 0x0328:
			case 0x032E:
			case 0x0332:
			case 0x0333:
			case 0xFE20:
			case 0xFE21:
			case 0xFE22:
			case 0xFE23:

				i++;
				break;

			default:
				return alaStr;
			}
		}

		CpXform cpXform = getXform(alphaStr.charAt(0));
		if (cpXform == null)
			return alaStr;
		
		alaStr = cpXform.alphaIdxForm;

		return alaStr;
	}

	public String getAlphaXform(char ucs2OfMarcPoint)
	{
		String alphaStr;
		CpXform cpXform = getXform(ucs2OfMarcPoint);

		if (cpXform == null)
		{
			StringBuffer origStr = new StringBuffer();
			origStr.append(ucs2OfMarcPoint);
			alphaStr = FoldString.foldString(FoldString.NF_D, origStr.toString());
			alphaStr = alaToCpUnknownChar(alphaStr);
		}
		else
			alphaStr = cpXform.alphaIdxForm;

	return alphaStr;
	}

	/**
	 * This method returns the code page for which this MarcToCpXformArray
	 * is currently configured.
	 * @return The code page for which this class instance is currently
	 *         configured.
	 */
	public String getCodePage()
	{
	    return codePage;
	}

	/**
	 * This method returns the codepage string for a MARC character.
	 * @param ucs2OfMarcPoint The unicode point of the MARC character.
	 * @return The codepage string, or DROP_CHAR if the character has no mapping.
	 */
	public String getCpXform(char ucs2OfMarcPoint)
	{
		CpXform cpXform = getXform(ucs2OfMarcPoint);

		if (cpXform != null)
			return cpXform.ucs2OfCpString;
		else
			return DROP_CHAR;
	}

	public String getKeywordXform(char ucs2OfMarcPoint)
	{
		CpXform cpXform = getXform(ucs2OfMarcPoint);

		if (cpXform != null)
			return cpXform.keyWordIdxForm;
		else
			return DROP_CHAR;
	}

	/**
	 * fetches the xform for a character, based on index stored in xformLookup
	 */
	public CpXform getXform(char ucs2OfMarcPoint)
	{
		// Zero is the terminator and never has an xform.
		if (ucs2OfMarcPoint == 0)
			return null;

		// Points above the largest mapped point, or holding the sentinel, fall through.
		if ((ucs2OfMarcPoint < xformLookup.length) &&
			(xformLookup[ucs2OfMarcPoint] < cpXformArray.length))
		{
			int row = xformLookup[ucs2OfMarcPoint];
			return cpXformArray[row];
		}

		char baseCh = baseChar(ucs2OfMarcPoint);

		// baseChar returns its argument unchanged, so this recursion is not taken.
		if (baseCh != ucs2OfMarcPoint)
			return getXform(baseCh);

		return null;
	}

	/** This method queries the ala_to_cp mappings for the current codepage,
	 * matching it both with and without the 'cp' prefix.  The calling method
	 * should make sure to close the result as soon as it is no longer needed.
	 */
	private ResultSet getMarcToCpMappings(Connection dbConn, Statement alaToCpStmt) throws SQLException, UnsupportedEncodingException
	{
		// The query matches both "cp850" and "850", so rows may store either form.
		String tmpCodepage = codePage.toLowerCase();
		if (!tmpCodepage.startsWith("cp"))
			tmpCodepage = "cp" + tmpCodepage;

		// cpConverter must exist before decodeIdxForm runs on the rows.
		cpConverter = new CpConverter(dbConn, tmpCodepage);
		PreparedStatement mappingStmt = dbConn.prepareStatement
			("select "
			+ "ala_x_string, cp_string, reversable, alpha_idx, keyw_idx from ala_to_cp "
			+ "where codepage = ? or codepage = ?");

		String tmpCodepageWithoutCP = tmpCodepage.substring(2);

		mappingStmt.setString(1, tmpCodepage);
		mappingStmt.setString(2, tmpCodepageWithoutCP);

		return mappingStmt.executeQuery();
	}

	/**
	 * This method builds the MARC to localized char xforms for this
	 * instance from the ala_to_cp table.
	 * @param dbConn A connection to the database from which you wish to 
	 *               retrieve the cPServer info.
	 * @param dbCodePage The code page to use for this instance of the xform
	 *                   array, or null to use the server codepage. 
	 */
	public void initXformArray(Connection dbConn, String dbCodePage)
	throws SQLException, UnsupportedEncodingException, CharConversionException
	{
		if (dbCodePage == null)
			codePage = findDbCodePage(dbConn);
		else
			codePage = normalizeCodePage(dbCodePage);

		// Read once per instance; alaXStrToUcs2 depends on it, so it must precede reading rows.
		if (systemMarcType < 0)
			systemMarcType = getSystemMarcType(dbConn);

		// Fixed capacity of 600 rows; more raise CharConversionException.
		cpXformArray = new CpXform[600];

		Statement stmt = dbConn.createStatement();
		ResultSet results = getMarcToCpMappings(dbConn, stmt);

		int alaXStrCol = results.findColumn("ala_x_string");
		int cpStrCol = results.findColumn("cp_string");
		int reverseCol = results.findColumn("reversable");
		int alphaIdxCol = results.findColumn("alpha_idx");
		int keywIdxCol = results.findColumn("keyw_idx");

		int biggestUcs2OfMarc = 0;
		int idx = 0;

		while (results.next() == true)
		{
			String alaXString = results.getString(alaXStrCol);
			char ucs2OfMarcPoint = alaXStrToUcs2(alaXString);

			if (ucs2OfMarcPoint > biggestUcs2OfMarc)
				biggestUcs2OfMarc = ucs2OfMarcPoint;

			String ucs2OfCpString = results.getString(cpStrCol);
			boolean reversable = results.getBoolean(reverseCol);
			String rawAlphaIdx = results.getString(alphaIdxCol);
			String rawKeyWdIdx = results.getString(keywIdxCol);

			String alphaIdxForm = decodeIdxForm(rawAlphaIdx, ucs2OfCpString);
			String keywordIdxForm = decodeIdxForm(rawKeyWdIdx, ucs2OfCpString);

			CpXform cpXform = new CpXform
				(alaXString, ucs2OfMarcPoint, ucs2OfCpString,
				reversable, alphaIdxForm, keywordIdxForm);

			if (idx >= cpXformArray.length)
				throw new CharConversionException(
					"Too many entries in ala_to_cp for codepage '" + codePage + "'");

			cpXformArray[idx] = cpXform;
			idx++;
		}

		// Filled with the sentinel first; on duplicate points the first row wins.
		xformLookup = new short[biggestUcs2OfMarc + 1];
		for (idx = 0; idx < xformLookup.length; idx++)
			xformLookup[idx] = (short)cpXformArray.length;

		for (idx = 0; idx < cpXformArray.length; idx++)
		{
			CpXform cpXform = cpXformArray[idx];
			if (cpXform != null)
			{
				if (xformLookup[cpXform.ucs2OfAlaXStr] == cpXformArray.length)
					xformLookup[cpXform.ucs2OfAlaXStr] = (short)idx;
			}
		}

		results.close();
		stmt.close();
	}


	///////////////////////////////////
	// Interior Non-Public Interface
	///////////////////////////////////

	/**
	 * takes a string representation of a string of marc data and returns the
	 * actual unicode point that it referes to.
	 */
	private char alaXStrToUcs2(String alaXStr) throws UnsupportedEncodingException
	{
		int marcIdx = 0;
		int aMarcPoint = 0;
		byte gs = 0;
		byte marcCp = 0;
		char fourHexDigits[] = {'0','x','F','F','F','F'};

		// Each four-digit group is "SSBB": high byte set, low byte octet; "4261" gives set 0x42
		// and octet 0x61. A short final group makes getChars throw.
		for (int i = 0; i < alaXStr.length(); i += 4)
		{
			alaXStr.getChars(i, i + 4, fourHexDigits, 2);
			try
			{
				aMarcPoint = Integer.decode(new String(fourHexDigits)).intValue();
			}
			catch (NumberFormatException exp)
			{
				/*
				 * The column data is corrupted; report it to stdout and
				 * carry on with the other entries.
				 */
				System.out.println("Invalid data in the ala_to_cp ala_x_string column: '"
					+ alaXStr + "'");
				// A bad row maps to point 0, which getXform never resolves.
				return 0;
			}

			gs = (byte)((aMarcPoint & 0xFF00) >> 8);
			marcCp = (byte)(aMarcPoint & 0xFF);

			// Set '1' is multi-byte and has no single-byte codepage value.
			if (gs == '1')
				throw new UnsupportedEncodingException(
					"Cannot convert EACC MARC data to single-byte codepage value");

			marcData[marcIdx++] = (byte)'\033';
			marcData[marcIdx++] = (byte)'(';
			marcData[marcIdx++] = gs;

			// For system marc type 1 a shift-in (0x0F) follows the designation.
			if (systemMarcType == 1)
				marcData[marcIdx++] = (byte)'\017';

			marcData[marcIdx++] = marcCp;

			marcData[marcIdx] = (byte)0;
		}


		// Only the first converted character is used.
		String retStr = CnvtMarc.marcToUcs2(marcData);

		if ((retStr == null) || (retStr.length() == 0))
			return 0;
		else
		{
			char retCh = retStr.charAt(0);
			return retCh;
		}
	}

	/**
	 * Returns the base character for a unicode point; currently the
	 * character itself.
	 */
	private char baseChar(char ucs2OfMarcPoint)
	{
		return ucs2OfMarcPoint;
	}

	/**
	 * This routine translates an index form string retrieved from the
	 * database:
	 * <ul>
	 * <li>null or "null" gives the codepage string.
	 * <li>"0x00" gives the drop string.
	 * <li>any other "0x" hex value is a codepage byte, converted to unicode.
	 * <li>anything else is used as is.
	 * </ul>
	 */
	private String decodeIdxForm(String idxForm, String ucs2OfCpString) 
	throws CharConversionException
	{
		if ((idxForm == null) || idxForm.equalsIgnoreCase("null"))
			return ucs2OfCpString;

		if (idxForm.equalsIgnoreCase("0x00"))
			return DROP_CHAR;

		if (idxForm.startsWith("0x"))
		{
			// 0x80 to 0xFF are codepage bytes too, so the value is parsed as an int and cut to a byte.
			byte byteVal = (byte)Integer.parseInt(idxForm.substring(2), 16);
			return String.valueOf(cpConverter.toUnicode(byteVal));
		}
		
		return idxForm;
	}
	
	/**
	 * reads the server codepage from the matham table.
	 */
	private String findDbCodePage(Connection dbConn)
	throws SQLException
	{
		Statement cpStmt = dbConn.createStatement();
		ResultSet cpRes = cpStmt.executeQuery("select server_codepage from matham");

		// No matham row gives a null codepage.
		if (cpRes.next() == false)
			return null;

		String codePage = normalizeCodePage(cpRes.getString(1));	

		cpRes.close();
		cpStmt.close();

		return codePage;
	}
	
	/**
	 * Reads the system marc type from the matham table; 0 if it cannot be read.
	 */
	private int getSystemMarcType(Connection dbConn)
		throws SQLException {
		
		// A null connection, missing row or any exception all yield 0.
		int marcType = 0;
		Statement cpStmt = null;
		ResultSet cpRes = null;
		
		try {
		
			if (dbConn == null)
				return marcType;
				
			cpStmt = dbConn.createStatement();
			if (cpStmt == null)
				return marcType;
				
			cpRes = cpStmt.executeQuery("select system_marc_type from matham");
			if (!cpRes.next())
				return marcType;
	
			marcType = cpRes.getInt(1);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (cpRes != null)
					cpRes.close();
				if (cpStmt != null)
					cpStmt.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return marcType;
	}

	private String normalizeCodePage(String codePage)
	{
		// Only a lowercase "cp" is stripped; "CP850" is kept as is.
		if (codePage.startsWith("cp"))
			codePage = codePage.substring(2);

		return codePage;
	}
}

package com.quavilor.encoding;

import com.quavilor.util.XCache;

import java.io.CharConversionException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class is used to convert marc data to local character encodings
 * for indexing.
 * <p>Internally, this class depends on the MarcToCpXformArray class for 
 * this functionality.  
*/
public class MarcToCp51 implements Serializable {

	/**
	 * Static, so every instance shares one map keyed by codepage without the "cp" prefix.
	 */
	private static XCache codePageMap = XCache.createXCache(MarcToCp51.class);

	private MarcToCpXformArray marcToCpArray;	/**< holds the current mapping */

	/**
	 * This constructor builds a transform array based on the information
	 * retrieved from the database pointed to by the provided connection.
	 * @param dbConn A connection to the database from which you wish to 
	 *               retrieve the cPServer info.
	 */
	public MarcToCp51(Connection dbConn) throws SQLException, CharConversionException, UnsupportedEncodingException {
		marcToCpArray = new MarcToCpXformArray(dbConn);
		codePageMap.put(marcToCpArray.getCodePage(), marcToCpArray);
	}
	
  	/**
	 * This method gets the cP server code page currently used in 
	 * this class for MARC to localized characters xforms.
	 * @return The codepage currently used in this class 
	 */
	public String getCodePage() {
	    return marcToCpArray.getCodePage();
	}
	
	/**
	 * This method sets this classes currently used code page.
	 * @param codePage the codePage this class should use for it's conversions. 
	 */
	public void setCodePage(String codePage) throws UnsupportedEncodingException {	
		// Strips the prefix so "cp850" and "850" find the same entry.
		if (codePage.startsWith("cp"))
			codePage = codePage.substring(2);
		
		// Only codepages loaded by a constructor or addCodePageMapping can be chosen; otherwise
		// the current mapping is kept and an exception thrown.
		Object value = codePageMap.get(codePage);
		if (value == null)
			throw new UnsupportedEncodingException("Unable to switch to codepage '" + codePage + "'; no MARC to codepage mapping loaded");
		marcToCpArray = (MarcToCpXformArray) value;
	}
	
	/**
	 * This method adds a new MARC to localized chars handler for a given
	 * code page to this instance and makes it the current one.
	 * @param dbConn a connnection to the database to acquire the data needed
	 * to initialize the new MarcToCpXformArray.
	 * @param codePage a CP server code page for whom we want a MarcToCpXformArray.
	 */
	public void addCodePageMapping(Connection dbConn, String codePage) throws SQLException, CharConversionException, UnsupportedEncodingException {
		// Replaces any earlier mapping for the same codepage and becomes the current one.
		marcToCpArray = new MarcToCpXformArray(dbConn, codePage);
		codePageMap.put(marcToCpArray.getCodePage(), marcToCpArray);
	}
	
	/**
	 * This method applies alpha index processing to a string and
	 * returns the result.
	 * @param sSource The data to convert.
	 * @return The converted data.
	 */

	public String alphaFilter(String sSource) {
		return indexFilter(sSource, true);
	}

	/**
	 * This method converts MARC to it's string equivelant, handles non-filing
	 * chars according to nonfiling, and applies alpha index processing to the
	 * resultant string. 
	 */
	public String alphaProcessed(byte[] marcBytes, int nonfiling)
	{
		byte[] marcData = handleNonFiling(marcBytes, nonfiling);
		// Empty input, or input made entirely of non-filing bytes, gives "".
		if (marcData == null)
			return "";

		String marcStr = CnvtMarc.marcToUcs2(marcData);

		return alphaFilter(marcStr);
	}

	/**
	 * This method handles the filtering of keywords according to the 
	 * keyword xform strings setup in the current instance and returns
	 * the resultant string as a plain Java String object.
	 * @param sSource The data to convert.
	 * @return The converted data as a Java String.
	 */
	public String keywordFilter(String sSource) {
		return indexFilter(sSource, false);
	}

	/**
	 * This method applies non-filing processing to a MARC field 
	 * and returns a byte array with the contents suitable for 
	 * conversion to string format.
	 */
	private byte[] handleNonFiling(byte[] marcData, int nonfiling)
	{
		// Skips the first nonfiling bytes, drops each 0x88...0x89 span from the copy, and stops at
		// a zero byte.
		if (marcData.length == 0)
			return null;

		int idx = 0;
		int retIdx = 0;
		boolean skipToNSE = false;
		byte[] returnBytes;

		if (nonfiling > 0)
		{
			while (((idx < nonfiling) || skipToNSE) && (idx < marcData.length) && (marcData[idx] != 0))
			{
				if (marcData[idx] == MarcValues.MARC_NSB)
					skipToNSE = true;
				else if (marcData[idx] == MarcValues.MARC_NSE)
					skipToNSE = false;
				idx++;
			}
		}
		
		// Null tells alphaProcessed that nothing is left to convert.
		if (idx == marcData.length)
			return null;
		else
			returnBytes = new byte[marcData.length - idx];

		while ((idx < marcData.length) && (marcData[idx] != 0))
		{
			// a span ends after its 0x89, or with the data when the 0x89 is missing
			if (marcData[idx] == MarcValues.MARC_NSB)
			{
				while ((idx < marcData.length) && (marcData[idx] != MarcValues.MARC_NSE))
					idx++;
				idx++;
				continue;
			}
			returnBytes[retIdx] = marcData[idx];
			retIdx++;
			idx++;
		}
		
		// Dropped bytes leave the array oversized; the trimmed copy keeps trailing zeros out of
		// the conversion.
		if (retIdx < returnBytes.length)
		{
			byte[] shortReturnBytes = new byte[retIdx];
			System.arraycopy(returnBytes, 0, shortReturnBytes, 0, retIdx);
			return shortReturnBytes;
		}
		else
			return returnBytes;
	}

	/**
	 * This method applies the alpha or keyword xform processing to a 
	 * string, and returns the resultant string as a Java String object. 
	 * @param sSource The data to convert.
	 * @param alpha true for alpha index processing, false for keyword processing.
	 * @return The converted data as a Java String.
	 */
	private String indexFilter(String sSource, boolean alpha) {

		// Sized at two chars per input char; the unused tail stays zero chars until trim() removes
		// them.
		char cpBuff[] = new char[sSource.length()*2];
		char thisMarcChar;
		String cpStr;
		int cpIdx = 0;
		int j = 0;	

		for (int i=0; i<sSource.length(); i++)
		{
			thisMarcChar = sSource.charAt(i);

			if (thisMarcChar == 0)
				break;

			// Collapses runs of spaces to one and drops leading spaces.
			if (thisMarcChar == ' ') 
			{
				if ((cpIdx > 0) && (cpBuff[cpIdx-1] != ' '))
				{
					cpBuff[cpIdx] = thisMarcChar;
					cpIdx++;
				}
				continue;
			}

			// 0x0003 copies the next char unchanged, bypassing the xform.
			if (thisMarcChar == MarcInfo.SPACER_MARKER)
			{
				i++;
				// a marker at the end has nothing to copy
				if (i >= sSource.length())
					break;
				cpBuff[cpIdx] = sSource.charAt(i);
				cpIdx++;
				continue;
			}

			// Drops everything from 0x25B6 through the closing 0x25C0.
			if (thisMarcChar == MarcInfo.MECCA_ESC_BEGIN)
			{
				do
				{
					i++;
				} while ((i < sSource.length()) && (sSource.charAt(i) != MarcInfo.MECCA_ESC_END));
				continue;
			}

			if (alpha)
				cpStr = marcToCpArray.getAlphaXform(thisMarcChar);
			else
				cpStr = marcToCpArray.getKeywordXform(thisMarcChar);

			// DROP_CHAR is compared as text, ignoring case, so "0X00" also drops.
			if (!cpStr.equalsIgnoreCase(marcToCpArray.DROP_CHAR))
			{
				for (j=0; j<cpStr.length(); j++)
				{
					cpBuff[cpIdx] = cpStr.charAt(j);
					cpIdx++;
				}
			}
		}

		return (new String(cpBuff)).trim();
	}
}

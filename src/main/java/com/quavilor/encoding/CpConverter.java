package com.quavilor.encoding;

import java.io.CharConversionException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Converts between the bytes of a single-byte code page and UCS-2. The lookup tables are built
 * once per encoding from the Java charset of that name and shared through CharConvTables.
 * Without a connection the converter waits in CpConvToInit until one comes.
 */
public class CpConverter implements Serializable
{
    private static CharConvTables   charConvTables = new CharConvTables();

    private String  encoding       = null;     // Java charset name, null until known
    private char [] ucs2Lookup     = null;     // code page byte to UCS-2, 0xFFFD where unmapped

/**
 * @param dbConn               connection to the server, or null to initialise later
 * @param codePage             the code page ("cp1252"), or null for the server's code page
*/
    public CpConverter(Connection dbConn, String codePage)
        throws SQLException, UnsupportedEncodingException
    {
        encoding = codePage;
        if (dbConn == null)
            {
            CpConvToInit.addCpConvToInit(this);
            }
        else
            {
            initCharConversions(dbConn);
            }
    };

/**
 * Builds or looks up the tables of the encoding; the server's code page is read from matham
 *  when none was given.
*/
    public void initCharConversions(Connection dbConn)
        throws SQLException, UnsupportedEncodingException
    {
        if (encoding == null)
            {
            encoding = HzTranslationDataSource.queryDataBaseCodePage(dbConn);
            if (encoding == null)
                {
                throw new UnsupportedEncodingException("no code page for the server");
                }
            }
        // matham may give the bare number ("1252"), which Java knows as "Cp1252"
        if (Character.isDigit(encoding.charAt(0)))
            {
            encoding = "Cp" + encoding;
            }
        if (false == charConvTables.containsCharConvTable(encoding))
            {
            char [] ucs2 = new char[256];
            byte [] cp = new byte[65536];
            for (int b = 0; b < 256; b++)
                {
                ucs2[b] = new String(new byte[] { (byte) b }, encoding).charAt(0);
                if (ucs2[b] != 0xFFFD)
                    {
                    cp[ucs2[b]] = (byte) b;
                    }
                }
            charConvTables.addCharConvTable(encoding, ucs2, cp);
            }
        ucs2Lookup = charConvTables.getCharConvTables(encoding).ucs2LookupArray;
    };

/**
 * Returns the UCS-2 character of a code page byte.
 *
 * @throws CharConversionException when the byte has no character or the tables are not built yet
*/
    public char toUnicode(byte cpByte)
        throws CharConversionException
    {
        if (ucs2Lookup == null || ucs2Lookup[cpByte & 0xFF] == 0xFFFD)
            {
            throw new CharConversionException("no character for byte 0x" + Integer.toHexString(cpByte & 0xFF) + " in " + encoding);
            }
        return ucs2Lookup[cpByte & 0xFF];
    };
};

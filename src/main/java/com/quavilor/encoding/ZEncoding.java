/*
 * Converts Java strings to and from byte arrays under a named encoding, and looks up MARC codepage
 * codes in a configuration database. MARC encoding names go through a MarcTranslator; all other
 * names go through the JDK charset support. getGCodes returns a four-slot array of the same shape
 * that createMarcTranslator reads for UNIMARC. The translator it builds is then passed into
 * getByteValue and getStringValue. Every method is static and no state is kept between calls.
 */
package com.quavilor.encoding;

import com.quavilor.util.JVariant;
import com.quavilor.util.Log;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class ZEncoding {

   /**
    * A null string gives null, but encoding must not be null because equalsIgnoreCase is called on
    * it.
    */
   public static byte[] getByteValue(String inString, String encoding, MarcTranslator marcTranslator) {
      if (inString == null)
         return null;
      byte[] retVal;
      // Only MARC21 and UNIMARC, in any letter case, are matched here; the plain name MARC falls
      // to the charset branch below.
      if (encoding.equalsIgnoreCase("MARC21") || (encoding.equalsIgnoreCase("UNIMARC"))) {
         retVal = marcTranslator.ucs2ToMarc(inString);
      } else if (encoding.equals("")) {
         int len = inString.length();
         retVal = new byte[len];
         for (int i = 0; i < len; i++)
            retVal[i] = (byte) inString.charAt(i);
      } else {
         try {
            retVal = inString.getBytes(encoding);
         } catch (UnsupportedEncodingException e) {
            // An unknown encoding name falls back to the platform default charset instead of
            // failing.
            retVal = inString.getBytes();
         }
      }
      return retVal;
   }

   /*
    * for a given list of codepages, find the corresponding GCodes from the marc_codepage_lookup
    * table, and return the array of their GCodes.
    */
   public static String[] getGCodes(Connection cfgDbCon, String marcCodepages, boolean isUnimarc) {
      // There is one slot per G-set ordinal from 0 to 3, and a slot with no matching row stays
      // null.
      String[] GCodes = new String[4];

      // Either '+' or a space separates the tokens, so "A+B C" gives the three tokens A, B and C.
      StringTokenizer st = new StringTokenizer(marcCodepages, "+ ");
      PreparedStatement stmt = null;
      try {
         int unimarc = isUnimarc ? 1 : 0;
         String sQuery =
            "select code from marc_codepage_lookup where codepage_name=?";
         // For UNIMARC the g_ord filter is left out, so a codepage is matched by its name alone
         // whatever slot it fills.
         if (isUnimarc == false) {
            sQuery = sQuery + " and g_ord=?";
         }
         sQuery += " and is_unimarc=?";
         stmt = cfgDbCon.prepareStatement(sQuery);
         // At most four tokens are read, and any tokens after the fourth are ignored.
         for (int g_ord = 0; st.hasMoreTokens() && g_ord < 4; g_ord++) {
            String codepage = st.nextToken();
            // The index counts up because the g_ord placeholder is optional, so is_unimarc is
            // parameter 2 for UNIMARC and parameter 3 otherwise.
            int param = 1;
            stmt.setString(param++, codepage);
            if (isUnimarc == false) {
               stmt.setInt(param++, g_ord);
            }
            stmt.setInt(param, unimarc);
            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is used.
            if (rs.next()) {
               GCodes[g_ord] = rs.getString("code");
            }
            rs.close();
         }
      } catch (SQLException e) {
         Log.msg('e', "ZEncoding", "", e.getMessage());
         // Any SQL failure logs the message and returns null, not a partly filled array; the
         // finally block still closes the statement.
         return null;
      } finally {
         if (stmt != null)
            try {
               stmt.close();
            } catch (SQLException ignore) {
            }
      }
      return GCodes;
   }

   public static String getStringValue(byte[] value, String encoding, MarcTranslator marcTranslator) {
      if (value == null)
         return null;
      String s;
      // ANSI is an alias here for the Cp1252 charset.
      if (encoding.equalsIgnoreCase("ANSI"))
         encoding = "Cp1252";
      if (encoding.equalsIgnoreCase("MARC") || encoding.equalsIgnoreCase("MARC21") || encoding.equalsIgnoreCase("UNIMARC")) {
         // build a copy of the bytes without the 0x88/0x89 escape characters
         if (marcTranslator instanceof UniMarcTranslator) {
            byte[] newValue;
            int escapeCounter = 0;
            for (int i = 0; i < value.length; i++) {
               if (value[i] == MarcValues.MARC_NSB || value[i] == MarcValues.MARC_NSE) {
                  escapeCounter++;
               }
            }
            if (escapeCounter > 0) {
               int ii = 0;
               newValue = new byte[value.length - escapeCounter];
               for (int i = 0; i < value.length; i++) {
                  if (value[i] == MarcValues.MARC_NSB || value[i] == MarcValues.MARC_NSE) {
                     /* do nothing, as it is the escape character */
                  } else {
                     newValue[ii++] = value[i];
                  }
               }
               value = newValue;
            }
         }
         s = marcTranslator.marcToUcs2(value);
      } else {
         try {
            s = new String(value, encoding);
         } catch (UnsupportedEncodingException e) {
            // An unsupported encoding name gives back the exception message text in place of
            // decoded text.
            return e.getMessage();
         }
      }
      return s;
   }

   public static String getStringValue(JVariant inString, String encoding, MarcTranslator marcTranslator) 
        throws NumberFormatException
   {
      byte[] value = inString.getByteRgValue(); 
      return getStringValue(value, encoding, marcTranslator);
   }

   /*
      For UNIMARC the codepages array must hold 4 entries; entries that are missing or not
      two characters long are replaced by defaults before building the tag 100 string.
    */
   public static MarcTranslator createMarcTranslator(boolean isUnimarc, String[] codepages) {
      MarcTranslator marcTranslator;
      if (isUnimarc) {
         String tag100 = "                          ";
         // The codepages array is changed in place, so the caller sees the defaults that were
         // filled in.
         for( int i=0; i<4; i++) {
            if( codepages[i] == null || codepages[i].length() != 2 )   
               codepages[i] = ( i==0 )? "01" : "  ";
            // The codes are appended after the fixed run of spaces, so {null,"03",null,"x"} adds
            // "01", "03", two spaces and two spaces.
            tag100 += codepages[i];
         }
         marcTranslator = new UniMarcTranslator(tag100);
      } else {
         // For MARC21 only the first two entries are read.
         marcTranslator = new UsMarcTranslator(codepages[0], codepages[1]);
      }
      return marcTranslator;
   }
}

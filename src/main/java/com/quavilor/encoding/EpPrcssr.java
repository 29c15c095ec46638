package com.quavilor.encoding;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This class performs several services ..
 *<dl>
 *<dt><b>             SimpleCjk         </b></dt>
 *<dd>Separates CJK characters from their neighbours with spaces.</dd>
 *<dt><b>    mapOneToManyViaTableProcessor </b></dt>
 *<dd>Maps single characters to strings using a table read from the
 *database.</dd>
 *<dt><b>            normalizeForIndex   </b></dt>
 *<dd>This method is used by the indexing classes.  It expands
 *&lt;U+xxxx&gt; escapes and removes sorting markers and the blocks
 *they delimit.</dd>
 *<dt><b>           normalizeForDisplay  </b></dt>
 *<dd>This method is used in association with server side processing for
 *display.  It expands &lt;U+xxxx&gt; escapes, composes non-spacing
 *characters with their base characters and handles the sorting markers.</dd>
 *</dl>
 */
public final class EpPrcssr
{

    /**
     * In mapOneToManyViaTableProcessor this marker is dropped and the character after it is copied
     * unmapped. A marker in the last position is mapped like any other character.
     */
    public final static char        SPACER_MARKER            = 3;
    /**
     * One NDC is written to the display output for each printable octet of hex-encoded MARC data.
     */
    private static char             NDC                      = (char)0xFFFD;
    // The following are some MarcCharacters beware unicode
    private static char             NSB                      = (char) 0x0088;   // Non-sorting block begin
    /**
     * The static block overwrites these initial marker values with whatever the installed
     * translator yields for the same bytes. XSI and XSO stay fixed.
     */
    private static char             NSE                      = (char) 0x0089;   // Non-sorting block end
    private static char             PLD                      = (char) 0x008B;
    private static char             PLU                      = (char) 0x008C;
    private static char             SIB                      = (char) 0x0095;   // Sort information begin
    private static char             SIE                      = (char) 0x0096;   // Sort information end
    private static char             XSI                      = MarcInfo.MECCA_ESC_END;   // Hex encoded MARC data end
    private static char             XSO                      = MarcInfo.MECCA_ESC_BEGIN;   // Hex encoded MARC data begin

    /**
     * Maps a table name to its 65536-entry mapping array. An entry is loaded once and never
     * reloaded, even if the load failed and left it empty.
     */
    private static Hashtable        atlas            = new Hashtable();

    /**
    ** Display form of each unicode character
    */
    private static char[]   displayForm = null;

    /**
    ** An array to indicate CJK characters
    */
    private static boolean[] isCjk = new boolean[65536];

    /**
    ** Spacing flags of each unicode character, shared with Ucs2Info
    */
    private static boolean[] spacing;

    static final boolean    useDisplayTransformation=false;



    // --------------------------------------------------------------------------

    static
    {
        // The spacing character array
        spacing   = Ucs2Info.spacing ;

        // The markers are taken from the MARC translator
        byte[]    oba = new byte[1];
        // The static block needs CnvtMarc.init to have run first. It also needs the translator to
        // return at least one character for each marker byte, or charAt(0) throws.
        String    op  = null;

        oba[0] = MarcValues.MARC_NSB;
        op = CnvtMarc.marcToUcs2(oba);
        NSB = op.charAt(0);

        oba[0] = MarcValues.MARC_NSE;
        op = CnvtMarc.marcToUcs2(oba);
        NSE = op.charAt(0);

        oba[0] = MarcValues.MARC_SIB;
        op = CnvtMarc.marcToUcs2(oba);
        SIB = op.charAt(0);

        oba[0] = MarcValues.MARC_SIE;
        op = CnvtMarc.marcToUcs2(oba);
        SIE = op.charAt(0);

        oba[0] = MarcValues.MARC_PLU;
        op = CnvtMarc.marcToUcs2(oba);
        PLU = op.charAt(0);

        oba[0] = MarcValues.MARC_PLD;
        op = CnvtMarc.marcToUcs2(oba);
        PLD = op.charAt(0);

        // Init some CJK ranges

        initCjkRange(0x1100, 0x11F9);    // Hangul Jamo
        // Ranges are inclusive at both ends.
        initCjkRange(0x2E80, 0x2EFF);    // CJK Radicals Supplement
        initCjkRange(0x2F00, 0x2FD5);    // Kangxi Radicals
        initCjkRange(0x2FF0, 0x2FFF);    // Ideographic Description Characters
        initCjkRange(0x3000, 0x303F);    // CJK Symbols and Punctuation
        initCjkRange(0x3040, 0x309F);    // Hiragana
        initCjkRange(0x30A0, 0x30FF);    // Katakana
        initCjkRange(0x3100, 0x312F);    // Bopomofo
        initCjkRange(0x3190, 0x319F);    // Kanbun
        initCjkRange(0x31A0, 0x31BF);    // Bopomofo Extended
        initCjkRange(0x3200, 0x32FF);    // Enclosed CJK Letters and Months
        initCjkRange(0x3300, 0x33FF);    // CJK Compatibility
        initCjkRange(0x3400, 0x4DBF);    // CJK Unified Ideographs Extension A
        initCjkRange(0x4E00, 0x9FAF);    // CJK Unified Ideographs
        initCjkRange(0xA000, 0xA48C);    // Yi Syllables
        initCjkRange(0xA490, 0xA4CF);    // Yi radicals
        initCjkRange(0xAC00, 0xD7AF);    // Hangul Syllables
        initCjkRange(0xF900, 0xFA2F);    // CJK Compatibility Ideographs
        initCjkRange(0xFE30, 0xFE4F);    // CJK Compatibility Forms
        initCjkRange(0xFF60, 0xFFDF);    // Half width Forms
        }

/**
 * Private method to check for an escape sequence.
 * The escape sequence is passed into a 'char' type array.
 *
 * @param src    this is the array of characters
 * @param pos    where in the array to start looking
 * @param len    this param indicates the length of the array
 *
 * @return      returns boolean indicator that it's an esc sequence
 */
    private static boolean isEsc(char[] src, int pos, int len)
    {
        if (len > src.length) len = src.length;
        // An escape is exactly eight characters, for example "<U+00E9>".
        if (pos+8 > len) return false;          //  <U+xxxx>

        char L       = src[pos+0];
        if (L != '<') return false;
        char U       = src[pos+1];
        if (U != 'U') return false;
        char P       = src[pos+2];
        if (P != '+') return false;
        char A       = src[pos+3];
        // digitToNum accepts only upper-case hex, so "<U+00e9>" is not an escape and is copied
        // literally.
        int  a       = digitToNum(A); if (a < 0) return false;
        char B       = src[pos+4];
        int  b       = digitToNum(B); if (b < 0) return false;
        char C       = src[pos+5];
        int  c       = digitToNum(C); if (c < 0) return false;
        char D       = src[pos+6];
        int  d       = digitToNum(D); if (d < 0) return false;
        char R       = src[pos+7];
        if (R != '>') return false;
        return true;
    }



/**
 * Separates each CJK character from its neighbours with spaces
 *
 * @param dbCon the connection (not used)
 *
 * @param input The Java String to expand
 *
 * @param table  (not used)
 *
 */
    public static String SimpleCjk(Connection dbCon, String input, String table)
    {
        // The first pass only counts. It builds a new string only if some space must be inserted;
        // otherwise it returns the input object itself.
        boolean outputSameAsInput = true;
        {   // probe first to avoid to messy memory allocation unless we have to
            int outputCount = 0;
            int inputLength = input.length();
            char last = ' ';
            int k = 0;
            while (k<inputLength)
                {
                char sc = input.charAt(k++);                // character(s) to process
                boolean explode = isCjk[sc];
                if (!explode)
                    {
                    outputCount++;
                    last = sc;
                    continue;
                    }
                // A space goes before a CJK character unless the previous character was a space or
                // another CJK character. A space goes after it unless it is last. For example
                // "ab中文c" becomes "ab 中 文 c", 8 characters. A CJK character followed by a real
                // space gets two spaces.
                if (last!=' ')
                    {
                    outputCount++;
                    outputSameAsInput = false;
                    }
                outputCount++;
                if (k<inputLength)
                    {
                    outputCount++;
                    outputSameAsInput = false;
                    }
                last = ' ';
                }
            if (outputSameAsInput) return input;
            char[] output = new char[outputCount];

            int outputPos = 0;
            last = ' ';
            k = 0;
            while (k<inputLength)
                {
                char sc = input.charAt(k++);                // character(s) to process
                boolean explode = isCjk[sc];
                if (!explode)
                    {
                    output[outputPos++] = sc;
                    last = sc;
                    continue;
                    }
                if (last!=' ')
                    {
                    output[outputPos++] = ' ';
                    }

                output[outputPos++] = sc;

                if (k<inputLength)
                    {
                    output[outputPos++] = ' ';
                    }
                last = ' ';
                }
            // Both passes must apply identical rules, or the counts disagree.
            if (outputPos!=outputCount) throw new Error("logic error");
            return new String(output);
            }
    }





/**
 * Converts characters using a lookup table which may contain one to many mappings.
 *<ol>
 *<li>
 * The name of the table is the first comma separated value of <code>args</code>
 * </li>
 *<li>
 * The table is read from the database and cached
 * </li>
 *<li>
 * A character following SPACER_MARKER is copied without mapping
 * </li>
 *</ol>
 *
 * @param dbCon the connection to obtain the table from
 *
 * @param input The Java String to expand
 *
 * @param args  A series of values separated by commas, the first is the table name
 */
    public static String mapOneToManyViaTableProcessor(Connection dbCon, String input, String args)
    {
        // Only the first comma-separated token is used as the table name; the others are ignored.
        StringTokenizer stok = new StringTokenizer(args, ",");
        String table = "";
        if (stok.hasMoreTokens())
            {
            table = stok.nextToken().trim();
            }
        String[] map = (String[])atlas.get(table);
        if (map==null)
            {
            // A load that fails still returns an array. That array is cached, so the table is not
            // read again.
            map  = LoadOneToManyMap(dbCon, table);
            atlas.put(table, map);
            }

        boolean outputSameAsInput = true;
        int outputCount = 0;
        int inputLength = input.length();
        int k = 0;
        while (k<inputLength)
            {
            char sc = input.charAt(k++);                // character(s) to process
            if (sc==SPACER_MARKER && k<inputLength)
                {
                sc = input.charAt(k++);                // character(s) to process
                outputSameAsInput = false;
                outputCount++;
                continue;
                }
            // A null entry means the character is unmapped and copied. An empty-string entry
            // deletes the character. An entry of length 2 adds 2 to the count.
            String mapping = map[sc];
            if (mapping==null)
                {
                outputCount++;
                continue;
                }
            outputSameAsInput = false;
            int size = mapping.length();    // the length of the encoded thing
            outputCount += size;
            }
        // Returns the same String object when nothing was mapped or escaped.
        if (outputSameAsInput) return input;
        char[] output = new char[outputCount];
        {
        int outputPos = 0;
        k = 0;
        while (k<inputLength)
            {
            char sc = input.charAt(k++);                // character(s) to process
            if (sc==SPACER_MARKER && k<inputLength)
                {
                sc = input.charAt(k++);                // character(s) to process
                output[outputPos++] = sc;
                continue;
                }
            String mapping = map[sc];
            if (mapping==null)
                {
                output[outputPos++] = sc;
                continue;
                }
            int size = mapping.length();    // the length of the encoded thing
            for (int p = 0; p<size; p++)
                {
                char mc = mapping.charAt(p);
                output[outputPos++] = mc;
                }
            }
        if (outputPos!=outputCount) throw new Error("logic error");
        }
        return new String(output);
    }


/**
 * Normalizes characters for display.
 *<ol>
 *<li>&lt;U+xxxx&gt; escape sequences are expanded</li>
 *<li>spacing characters are composed with the non-spacing characters
 * following them; other non-spacing characters are dropped</li>
 *<li>NSB and NSE markers are dropped, SIB..SIE blocks are skipped and
 * XSO..XSI blocks of hex encoded MARC data are replaced by one NDC
 * per character they hold</li>
 *</ol>
 *
 * @return the position in <code>dst</code> after the last character written
 */

    public static int normalizeForDisplay(char[] src, int sPos, int sCnt, char[] dst,int dPos)
    {
        int                         uc;                 // current character
        int                         tc;                 // look-ahead character

        int  sp,               dp,               tp,               sLen;
        int cnt,                 cc,mp, hc,lc,hi,lo;
        byte[]          marc;


        // Here first do this for the
        //    - <U+xxxx>
        sLen = sPos+sCnt; if (sLen > src.length) sLen = src.length;
        // The caller must size dst to hold at least dPos + sCnt characters. Each escape shrinks 8
        // characters to 1, so this first pass never writes more than it reads.
        sp = sPos; dp = dPos;
        while (sp < sLen)
            {
            uc = src[sp++];
            if (uc=='<' && isEsc(src,sp-1,sLen))
                {
                // sp points just past '<', so sp+2 is the first hex digit. Adding 7 skips
                // "U+xxxx>".
                uc = hexToChr(src,sp+2);
                sp+=7;
                }
            dst[dp++] = (char)uc;
            }
        // From here on, work happens in place in dst from dPos. The write position never passes
        // the read position, so each later pass can rewrite dst in place.
        src = dst; sLen = dp;
        sp = dPos; dp = dPos;

        // Compose spacing characters with the non spacing characters after them
        while (sp < sLen)
            {
            uc = src[sp++];
            // A non-spacing character that does not follow a spacing character is dropped.
            if (!spacing[uc]) continue;
            // this is a spacing, look ahead loop over mappers
            while (sp < sLen)
                {
                tc = src[sp];           // suggested non spacing
                if (spacing[tc]) break; // a new character beside
                // A non-positive result means no composite exists. The loop then stops and leaves
                // the mark to be dropped by the outer loop. Several marks can chain: base+mark1
                // gives c1, then c1+mark2 gives c2.
                cc = Ucs2Info.compose(uc,tc);
                if (cc <= 0) break;
                sp++;
                uc = cc;
                }
            dst[dp++] = (char)uc;
            }
        src = dst; sLen = dp;
        sp = dPos; dp = dPos;

        // Handle the sorting markers
        dst = src;                      // now recycling input buffer
        dp = dPos;
        while (sp < sLen)
            {
            uc = src[sp++];

            // Only the markers are dropped; the non-sorting text between them is kept for display.
            if (uc == NSB || uc == NSE)
                {
                continue;
                }

            // skip the sort information block
            if (uc == (char)SIB)
                {
                // A SIB without a matching SIE drops everything to the end.
                while (sp < sLen)
                    {
                    uc = src[sp++];
                    if (uc == (char)SIE) break;
                    }
                continue;
                }

            // hex encoded MARC data
            if (uc == XSO)
                {
                // scan for the break
                tp = sp; cnt = 0;
                // Counts the non-space characters between XSO and XSI; XSI itself is not counted.
                // For example, four digits in "41 42" give a two-byte array.
                while (tp < sLen)
                    {
                    tc=src[tp++];
                    if (tc == XSI) break;
                    if (tc != ' ') cnt++;
                    }
                // two hex digits per byte
                marc = new byte[cnt/2]; mp = 0;
                hi = 0;
                while (sp < tp)
                    {
                    // Each byte needs two adjacent upper-case hex digits; spaces are allowed only
                    // between pairs. A digit that is not valid stops the decoding of the block.
                    hc = src[sp++];
                    if (hc == ' ') continue;
                    if (hc == XSI) break;
                    lc = src[sp++];
                    if (hc > '9') hi = hc-'A'+10; else hi = hc-'0';
                    if (lc > '9') lo = lc-'A'+10; else lo = lc-'0';
                    if (lo < 0 || lo > 15 || hi < 0 || hi > 15) break;
                    byte dbyte = (byte)((hi<<4)|lo);
                    marc[mp++] = dbyte;
                    }
                // one NDC for each character in the data

                cnt = numberOfCharactersInMarcData(marc,mp);
                while (cnt-->0)
                    {
                    dst[dp++] = NDC;
                    }
                continue;
                }
            else
                {
                dst[dp++] = (char)uc;
                }
            }

        // The number of characters written is the return value minus dPos.
        return(dp);
        }



/**
 * This method is used by the indexing classes.
 *<ol>
 *<li>&lt;U+xxxx&gt; escape sequences are expanded</li>
 *<li>SIB and SIE markers are dropped</li>
 *<li>NSB..NSE and XSO..XSI blocks are skipped</li>
 *<li>other characters are copied</li>
 *</ol>
 *
 * @return the position in <code>dst</code> after the last character written
 */

    public static int normalizeForIndex(char[] src, int sPos, int sCnt, char[] dst,int dPos)
    {
        int                         uc;                 // current character
        int  sp,               dp,sLen;

        // Here first do this for the
        //    - <U+xxxx>
        sLen = sPos+sCnt; if (sLen > src.length) sLen = src.length;
        sp = sPos; dp = dPos;
        while (sp < sLen)
            {
            uc = src[sp++];
            if (uc=='<' && isEsc(src,sp-1,sLen))
                {
                uc = hexToChr(src,sp+2);
                sp+=7;
                }
            dst[dp++] = (char)uc;
            }
        src = dst; sLen = dp;
        sp = dPos; dp = dPos;

        // SIB and SIE are dropped but their content is kept, which is the reverse of the display
        // rules. NSB and XSO blocks are dropped with their end markers. A block without an end
        // marker drops the rest of the input.
        while (sp < sLen)
            {
            uc = src[sp];
            if (uc == ' ')
                {
                sp++;
                dst[dp++] = ' ';
                continue;
                }
            if (uc == SIB || uc == SIE)
                {
                sp++;
                continue;
                }

            // skip the non sorting block
            if (uc == NSB)
                {
                while (sp < sLen)
                    {
                    uc = src[sp++];
                    if (uc == NSE) break;
                    }
                continue;
                }

            // skip the hex encoded MARC data
            if (uc == XSO)
                {
                while (sp < sLen)
                    {
                    uc = src[sp++];
                    if (uc == XSI) break;
                    }
                continue;
                }

            sp++;
            dst[dp++] = (char)uc;
            }
        return(dp);
        }

    public static String normalizeForIndex(String s)
    {
        char[] src = s.toCharArray();
        // Every pass only shrinks the text, so a buffer the size of the input is enough.
        char[] dst = new char[src.length];
        int cnt = EpPrcssr.normalizeForIndex(src,0,src.length,dst,0);
        return new String(dst,0,cnt);
    }

    static String normalizeForDisplay(String s)
    {
        char[] src = s.toCharArray();
        char[] dst = new char[src.length];
        int cnt = EpPrcssr.normalizeForDisplay(src,0,src.length,dst,0);
        return new String(dst,0,cnt);
    }

/**
 * Read a table of the system from the database and populate it with single to multiple
 *  character mappings.  The table is a standard ENCODING table used by the
 *  Keyword Processor.
 *
 */
   private static String[] LoadOneToManyMap(Connection dbCon,String table)
   {
        // An entry left null means the character is unmapped.
        String[] keywordProcessorMap = new String[65536];

        Statement statement = null;

        try
        {
            // only plain table names may be put into the query
            if (!table.matches("[A-Za-z0-9_.#$]+"))
                {
                throw new SQLException("invalid table name '" + table + "'");
                }

            statement = dbCon.createStatement();

            String query = "select * from " + table;

            ResultSet rs = statement.executeQuery(query);
            String empty = "";

            /* character buffer to hold decomposition string */
            char[] decompBuf = new char[31];

            // Read the mappings from the table
            while (rs.next())
                {
                try
                    {
                    String inputStr  = rs.getString("input_char");
                    String outputStr = rs.getString("output_string");
                    char   inputChr  = toHexChr(inputStr);
                    // A null output_string maps the character to "", which deletes it in
                    // mapOneToManyViaTableProcessor.
                    if (outputStr==null)
                        {
                        keywordProcessorMap[inputChr] = empty;
                        continue;
                        }

                    int decompPos = 0;
                    int outputLen = outputStr.length();
                    int outputPos = 0;
                    char decompChr;
                    while (outputPos<outputLen)
                    {
                        // skip past white space
                        char ch = outputStr.charAt(outputPos++);
                        while (ch <= ' ' && outputPos < outputLen) ch = outputStr.charAt(outputPos++);

                        // no more hex
                        if (outputPos>=outputLen)
                        {
                            break;
                            }

                        // ok, convert four hexits to char
                        int codePoint = 0;
                        for (int k = 0;  k < 4;  k++)
                            {
                            int digit = hexDigitToInt(ch);
                            if (digit<0)
                                {
                                throw new Error("invalid hex digit");
                                }
                            codePoint = codePoint*0x10+digit;
                            // The character after the fourth digit is consumed, so groups must be
                            // separated. A group cut short reads char 0, whose digit check throws
                            // and skips the row.
                            ch = (outputPos < outputLen)
                                    ?   outputStr.charAt(outputPos++)   :   (char)0;
                            }
                        decompChr    = (char)codePoint;

                        // Add to the decomposition String
                        decompBuf[decompPos++] = decompChr;
                        }

                    String decompStr = new String(decompBuf,0,decompPos);
                    keywordProcessorMap[inputChr] = decompStr;
                    }
                catch(SQLException s)
                    {
                    // A database failure aborts the whole load. Any other error skips only the
                    // current row.
                    throw s;            // this will be caught by the outer block
                    }
                catch(Throwable t)
                    {
                    // This logs the first column of the row, whichever column that is.
                    String raw = rs.getString(1);
                    String key = (raw==null) ? "null" : raw;
                    String msg = t.toString();
                    System.out.println("ignoring: 'ipac_keyword_processor_map' table row for code point '" + key + "' (" + msg + ")");
                    }
                }
            rs.close();
        } catch(Exception e)
            {
            // Rows read before the failure stay in the map, which is still returned and cached by
            // the caller.
            System.out.println("Ucs2Info.loadUcs2NonSpacingTableFromDataBase: error loading data from 'ipac_keyword_processor_map' table");
            }
        finally
            {
            if ( statement != null )
                {
                try { statement.close(); } catch( SQLException sqle ) {}
                }
            }
        return keywordProcessorMap;
    }


/**
 * Converts a digit represented by a code value into an integer.
 *
 * @param digit       digit to be converted to numeric representation.
 *
 * @return     int representing the digit, negative if it is not a digit
 */

    private static int digitToNum(char digit)
    {
        // Only 0-9 and upper-case A-F are meant here. Lower-case letters return -1.
        if ('0' <= digit && digit <= '9') return digit - '0';
        if ('A' <= digit && digit <= 'F') return digit - 'A' + 0x0A;
        return -1;
    }


    private static int hexDigitToInt(char digit)
        {
        // Unlike digitToNum, this accepts both cases and throws instead of returning a negative
        // value.
        if (digit>='0' && digit<='9')   return (digit-'0');
        if (digit>='A' && digit<='F')   return (digit-'A')+0x0A;
        if (digit>='a' && digit<='f')   return (digit-'a')+0x0A;

        throw new Error("invalid hex digit '" + digit + "'");
        }


/*
** converts the four hex digits starting at pos to a char
*/
    private static char hexToChr(char[] src, int pos)
    {
        char A  = src[pos+0];
        int  a  = digitToNum(A);
        char B  = src[pos+1];
        int  b  = digitToNum(B);
        char C  = src[pos+2];
        int  c  = digitToNum(C);
        char D  = src[pos+3];
        int  d  = digitToNum(D);
        char r  = (char)((a<<12)|(b<<8)|(c<<4)|d);

        return(r);
    }


    private static void initCjkRange(int lo,int hi)
    {
        for (int uc=lo; uc<=hi; uc++)
            {
            isCjk[uc] = true;   // yup it's a CJK char
            }
    }

//============================================================================


    private static void initializeUseDisplayTransformationArray()
        {
        displayForm = new char[65536];
        int len = displayForm.length;

        for (int k=0; k<=len; k++)
            {
            displayForm[k] = (spacing[k])?NDC:0 ;
            }

        displayForm[0xc0] = 'A';
        displayForm[0xc1] = 'A';
        displayForm[0xc2] = 'A';
        displayForm[0xc3] = 'A';

        displayForm[0xc8] = 'E';
        displayForm[0xca] = 'E';
        displayForm[0xcb] = 'E';

        displayForm[0xcc] = 'I';
        displayForm[0xcd] = 'I';
        displayForm[0xce] = 'I';
        displayForm[0xcf] = 'I';

        displayForm[0xd0] = 'D';
        displayForm[0xd1] = 'O';
        displayForm[0xd2] = 'O';

        displayForm[0xd3] = 'O';
        displayForm[0xd4] = 'O';
        displayForm[0xd5] = 'O';
        displayForm[0xd7] = 'O';

        displayForm[0xd9] = 'U';
        displayForm[0xda] = 'U';
        displayForm[0xdb] = 'U';

        displayForm[0xdd] = 'Y';

        displayForm[0xe3] = 'a';

        displayForm[0xf5] = 'o';
        displayForm[0xf8] = 'o';

        displayForm[0xfd] = 'y';

        boolean[] noGlyph = new boolean[65536];
		for(int k=0; k<=0xffff; k++)
            {
            if (!noGlyph[k]) displayForm[k] = (char)k;
            if (k <= 0x1f) displayForm[k] = (char)k;
            }


        // characters without a display form take the one of their base character

        for (int k = 0x01DE; k <= 0x01de; k++)
            {
            int d = (int)displayForm[k];

            if (d!=NDC) continue;

            int b = k;
			while (true)
				{
                int m = Ucs2Info.mark[b];
                if (m==0) break;
                b = Ucs2Info.base[b];   // base recursing
                }
            d = (int)displayForm[b];
            displayForm[k] = (char)d;
            }
        }

// Counts the printable characters in MARC data
private static int numberOfCharactersInMarcData(byte[] marc,int mLen)
        {
        int cnt = 0;
        for (int k=0; k<mLen; k++)
            {
            // Counts octets 0x21..0x7E and 0xA1..0xFE, so space, control, delete and 0xA0/0xFF are
            // excluded. For example, {0x20, 0x41, 0xA0} gives 1.
            int octet = marc[k]&0xff;

            // count only octets outside the control, space and delete ranges
            if  ((' ' < octet && octet < '\u007F') || ('\u00A0' < octet && octet < '\u00FF'))
                {
                cnt++;
                }
            }
        return cnt;
        }

private static void show(String msg)
	{
	}

private static char toHexChr(String raw)
{
    if (raw==null)
        {
            throw new Error("null input value");
        }
    int len = raw.length();
    // Requires exactly four hex digits in either case. The Error thrown here makes
    // LoadOneToManyMap skip the row.
    if (len != 4)
        {
            throw new Error("invalid digit hex sequence '" + raw + "'");
        }
    char c0 = raw.charAt(0);
    char c1 = raw.charAt(1);
    char c2 = raw.charAt(2);
    char c3 = raw.charAt(3);
    int d0 = hexDigitToInt(c0);
    int d1 = hexDigitToInt(c1);
    int d2 = hexDigitToInt(c2);
    int d3 = hexDigitToInt(c3);
    char ch = (char)((((d0<<12) | (d1<<8) | (d2<<4) | d3)));
    return ch;
  }



}

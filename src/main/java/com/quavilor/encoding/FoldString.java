/*
 * Folds strings through Unicode canonical and compatibility decomposition, canonical composition,
 * case mapping, digit folding and singleton mapping, using tables indexed by UTF-16 char. The
 * static initializer fills these tables once from the database tables unicode_data and
 * composition_exclusions, and after that they are only read. Loading runs in a fixed order:
 * character properties first, then the exclusion list, then the sorted starter-plus-mark pair
 * list, because the pair list is derived from the decomposition tables and filtered by the
 * exclusions. Every public foldString variant ends in one switch that picks a pipeline. Most
 * pipelines cut the source into units with getUnit, transform each unit in a scratch buffer with
 * helpers such as mapSingleton, canonicalDecomposition, canonicalOrder and canonicalComposition,
 * and append the unit to the output with putUnit.
 */
package com.quavilor.encoding;

import com.quavilor.util.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class FoldString {
  /**
   * Option codes for foldString(int, String, char[]). Each value from 0 to 30 selects one case of
   * its switch, and any other value reaches the default, which throws an Error. Map_Precomposed
   * and Map_Composite run the same pipelines as NF_C and NF_D.
   */
  public static final int Marc_Compose             =  0;
  public static final int Marc_Decompose           =  1;
  public static final int NF_D                     =  2;
  public static final int NF_C                     =  3;
  public static final int NF_KD                    =  4;
  public static final int NF_KC                    =  5;
  public static final int Map_FoldCZone            =  6;
  public static final int Map_FoldDigits           =  7;        // fold decimal digits to their digit values
  public static final int Map_Precomposed          =  8;        // united character presentation
  public static final int Map_Composite            =  9;        // separated character presentation
  public static final int K_all                    = 10;        // full compatibility decomposition
  public static final int K_circle                 = 11;
  public static final int K_compat                 = 12;
  public static final int K_final                  = 13;
  public static final int K_font                   = 14;
  public static final int K_fraction               = 15;
  public static final int K_initial                = 16;
  public static final int K_isolated               = 17;
  public static final int K_medial                 = 18;
  public static final int K_narrow                 = 19;
  public static final int K_noBreak                = 20;        // no-break cases
  public static final int K_small                  = 21;
  public static final int K_square                 = 22;
  public static final int K_sub                    = 23;        // subscripts
  public static final int K_super                  = 24;        // superscripts
  public static final int K_vertical               = 25;        // forms for vertical text
  public static final int K_wide                   = 26;
  public static final int Map_Upper_Case           = 27;
  public static final int Map_Lower_Case           = 28;
  public static final int Map_Title_Case           = 29;
  public static final int Map_Singleton            = 30;
  
  
//Hangul Syllables
static final char SBase                     =  44032;
/**
 * Jamo bases and counts. A syllable equals SBase + (leading index * VCount + vowel index) * TCount
 * + trailing index; hangulCanonicalComposition computes this and hangulCanonicalDecomposition
 * inverts it.
 */
static final char LBase                     =   4352;
static final char VBase                     =   4449;
static final char TBase                     =   4519;
static final char LCount                    =     19;
static final char VCount                    =     21;
static final char TCount                    =     28;
static final char NCount                    =    588;  // VCount * TCount
static final char SCount                    =  11172;  // LCount * NCount (number of Hangul syllables)

/**
 * Inclusive bounds that are tested only against the first char of a unit. Both decomposition
 * methods and canonicalComposition test the composite range, and canonicalComposition tests the
 * leading range to choose the jamo path.
 */
static final char BeginHangulCompositeRange =  44032;
static final char EndOfHangulCompositeRange = 55203;   // 'SBase' + SCount - 1

static final char StartHangulLeadingRange   =    4352;   // 'LBase'
static final char EndOfHangulLeadingRange   =    4370;   // 'LBase' + LCount - 1

static final char StartHangulVowelRange     =    4449;   // 'VBase'
static final char EndOfHangulVowelRange     =    4469;   // 'VBase' + VCount - 1

static final char StartHangulTrailingRange  =    4519;   // 'TBase'
static final char EndOfHangulTrailingRange  =    4546;   // 'TBase' + TCount - 1

/**
 * Property tables indexed directly by char and filled by setUpUnicodeData. A code point with no
 * loaded row keeps class 0, type dtNone, null text, false and 0 mappings. Readers take this as no
 * mapping, and take the class as a starter.
 */
static final short[]   canonicalCombiningClass = new short[65536];
static final char[]    decimalDigitValue       = new char[65536];
static final String[]  decompositionText       = new String[65536];
static final byte[]    decompositionType       = new byte[65536];
/**
 * Codes stored in decompositionType. Codes 1 to 16 are the tagged compatibility types, numbered by
 * their position in compatibilityNames, and dtSingleton and dtDoublet mark untagged maps of one
 * and two chars. An untagged map of any other length, or a map with an unknown tag, stays dtNone.
 */
static final int dtNone                        =  0;
static final int dtCircle                      =  1;
static final int dtCompat                      =  2;
static final int dtFinal                       =  3;
static final int dtFont                        =  4;
static final int dtFraction                    =  5;
static final int dtInitial                     =  6;
static final int dtIsolated                    =  7;
static final int dtMedial                      =  8;
static final int dtNarrow                      =  9;
static final int dtNoBreak                     = 10;
static final int dtSmall                       = 11;
static final int dtSquare                      = 12;
static final int dtSub                         = 13;
static final int dtSuper                       = 14;
static final int dtVertical                    = 15;
static final int dtWide                        = 16;
static final int dtAll                         = 17;
static final int dtSingleton                   = 18;
static final int dtDoublet                     = 19;
/**
 * True for the general categories Mn, Mc and Me. getUnit uses it to attach marks to a base, and
 * mapFoldDigits uses it to leave marks alone.
 */
static final boolean[] isACombiningCharacter   = new boolean[65536];
static final char[]    lowercaseMapping        = new char[65536];

static final char[] titlecaseMapping         = new char[65536];
static final char[] uppercaseMapping         = new char[65536];

/**
 * setUpUnicodeData searches this array from index dtWide down to dtCircle, so an entry's position
 * is its type code and index 0 is never matched.
 */
private static final String[] compatibilityNames =     // keep in lock-step with tables above: one per decompositionType
  { "void", "<circle>", "<compat>", "<final>", "<font>", "<fraction>", "<initial>", "<isolated>", "<medial>",
    "<narrow>", "<noBreak>", "<small>", "<square>", "<sub>", "<super>", "<vertical>", "<wide>" };
/**
 * Read only by allMarc. marcDecomposeUnit stops changing a unit as soon as every char in it is
 * flagged here.
 */
private static final boolean[] representableInMarc = new boolean[65536];

/**
 * Sorted keys of the form (starter << 16) | following char; compositeList holds the matching
 * composite at the same index, and both stay null when no char qualifies. Keys with a starter of
 * 0x8000 or more are negative ints, which stays consistent because sorting and searching both
 * compare signed values.
 */
private static int[] combiningList = null;
private static char[] compositeList = null;

  static {
    Connection dbCon = null;
    try {
      // The three loads must run in this order. isACanonicalComposition reads decompositionType,
      // decompositionText and canonicalCombiningClass, and setUpCompositionMaps needs the
      // exclusion array.
      dbCon = HzTranslationDataSource.getConnection();
      setUpUnicodeData(dbCon);
      int[] compositionsExclusions = setUpCompositionsExclusions(dbCon);
      setUpCompositionMaps(compositionsExclusions);
      HzTranslationDataSource.closeConnection();
    } catch (Exception ex) {
      // Any Exception from getting the connection or from loading is logged here, and the tables
      // keep whatever rows were already stored. An Error, such as the one checkSort throws, is not
      // an Exception and passes through this handler out of the initializer.
      Log.msg('e', FoldString.class.getName(),
              "In static initializer", ex.getLocalizedMessage()
              );
    }
  }
  
  /**
   * Copies one processing unit starting at srcPos into unitBuf and returns its length, which is
   * also how far the caller advances srcPos. A unit is either a leading Hangul jamo with an
   * optional vowel and trailing jamo, or any other character plus the combining characters after
   * it. It is capped at 15 chars. The first character is always taken, even if it is itself
   * combining.
   */
  private static int getUnit(String srcBuf, int srcPos, int srcLen, char[] unitBuf) {
    int unitPos = 0;
    char c = srcBuf.charAt(srcPos++);
    // Anything that is not a leading jamo (4352 to 4370) starts a base-plus-marks unit.
    if (c < LBase
    ||  c > LBase + LCount - 1) {
      boolean modifier;                       // a base character followed by its combining characters
      do {
        unitBuf[unitPos++] = c;
        if (srcPos >= srcLen) return unitPos;
        // A unit holds at most 15 chars; its buffer leaves room for them to decompose.
        if (unitPos >= 15) return unitPos;
        // The char read here is stored only if it is combining. Otherwise the loop ends, and
        // because the return value counts only stored chars, the caller's srcPos lands back on
        // that char.
        c = srcBuf.charAt(srcPos++);
        modifier = isACombiningCharacter[c];
      } while (modifier);
      return unitPos;
    }
    unitBuf[unitPos++] = c;
    // A leading jamo may be followed by a vowel in VBase to VBase + 20 and then a trailing jamo in
    // TBase to TBase + 27. The first char outside its range ends the unit, and (char) 0 stands in
    // for end of input. Example: 4352, 4449, 4520 give a unit of 3 chars.
    c = srcPos < srcLen ? srcBuf.charAt(srcPos++) : (char) 0;
    if (c < VBase
    ||  c > VBase + VCount - 1) {
      return unitPos;
    }
    unitBuf[unitPos++] = c;
    c = srcPos < srcLen ? srcBuf.charAt(srcPos++) : (char) 0;
    if (c < TBase
    ||  c > TBase + TCount - 1) {
      return unitPos;
    }
    unitBuf[unitPos++] = c;
    return unitPos;
  }
  
  /**
   * Decides whether c goes into the composition table. c needs an untagged two-char decomposition
   * whose first char has combining class 0, and c must be absent from the exclusion array, so each
   * table entry maps a starter plus one following char back to c.
   */
  private static boolean isACanonicalComposition(int[] compositionsExclusions, char c) {
    
    final int decomposition_type = decompositionType[c];
    if (decomposition_type != dtDoublet) return false;
    
    final String decomp = decompositionText[c];
    
    final char head = decomp.charAt(0);
    
    final int canonical_combining_class = canonicalCombiningClass[head];
    if (canonical_combining_class != 0) return false;
    
    final boolean is_composition_exclusion = isCompositionsExclusion(compositionsExclusions, c);
    if (is_composition_exclusion) return false;
    
    return true;
  }
  
  /**
   * Looks c up by binary search over the whole exclusion array, which must be ascending. A null
   * array counts as empty and gives false.
   */
  private static boolean isCompositionsExclusion (int[] compositionsExclusions, char  c) {
    final int len = compositionsExclusions == null ? 0 : compositionsExclusions.length;
    
    final int pos = binarySearch(c, compositionsExclusions, len - 1);
    
    final boolean found = pos != -1;
    
    return found;
  }
  
  /**
   * Works in two passes over all 65536 chars. The first pass counts qualifying chars so both
   * arrays are sized exactly; the second fills them in code order before they are sorted by key.
   */
  private static void setUpCompositionMaps(int[] compositionsExclusions) {
    
    int count = 0;
    for (int ucs2 = 0; ucs2 <= 0xffff; ucs2++) {
      final char ucs2Point = (char) ucs2;
      final boolean canonical_composition = isACanonicalComposition(compositionsExclusions, ucs2Point);
      if (canonical_composition) count++;
    }
    
    if (count == 0) return;
    combiningList = new int [count];
    compositeList = new char [count];
    
    count = 0;
    for (int k = 0; k <= 0xffff; k++) {
      final char ucs2 = (char) k;
      final boolean canonicalComposition = isACanonicalComposition(compositionsExclusions, ucs2);
      if (! canonicalComposition) continue;
      final String decomposition = decompositionText[ucs2];
      final int starter = decomposition.charAt(0);
      final int combining = decomposition.charAt(1);
      // Example: a composite whose map is 0041 0301 gets key 65 * 65536 + 769 = 4260609.
      final int pair = (starter << 16) | combining;
      combiningList[count] = pair;
      compositeList[count] = ucs2;
      count++;
    }
    
    // quickSort moves keys and composites together, so each index still pairs a key with its
    // composite. checkSort then throws an Error if the keys are not ascending, because the binary
    // search in MapStarterCharacterAndCombiningCharacterToCompositeCharacter depends on that
    // order.
    quickSort(combiningList, compositeList, 0, count - 1);
    checkSort(combiningList);
    
  } // setUpCompositionsMaps
  
  /**
   * Sizes an int array with a count query, then fills it from a second query ordered by
   * code_value; isCompositionsExclusion's binary search relies on that returned order. On any
   * Exception a message is printed, and the array is returned as far as it was filled, or null if
   * it was never allocated.
   */
  private static int[] setUpCompositionsExclusions(Connection dbCon) {
    
    int[] compositionsExclusions = null;

    try {
      Statement statement = dbCon.createStatement();
      ResultSet rs = statement.executeQuery("select count(*) from composition_exclusions");
      boolean ok = rs.next();
      // An empty count result throws an Error, which the catch below does not take because it
      // handles only Exception.
      if (! ok) {
        throw new Error("cannot access composition_exclusions table");
      }
      int count = rs.getInt(1);
      rs.close();

      compositionsExclusions = new int[count];
      
      count = 0;
      
      rs = statement.executeQuery("select * from composition_exclusions order by code_value");
      final int codeValueColNum = rs.findColumn("code_value");

      while (rs.next()) {
        try {
          // count advances only after a successful parse, so a row whose code fails to parse is
          // skipped and leaves an unfilled 0 at the end of the array.
          char ucs2Point = rs_getHexChr(rs, codeValueColNum, -1);
          compositionsExclusions[count++] = ucs2Point;
        } catch (java.sql.SQLException s) {
          throw s;
        } catch (java.lang.Throwable t) {
          System.out.println("error loading composition_exclusions table");
        }
      }
      rs.close();
      statement.close();
      
    } catch (Exception e) {
      System.out.println("error loading composition_exclusions table");
    }
    
    return compositionsExclusions;
  } // setUpCompositonExclusions
  
  /**
   * Loads one row per code point from unicode_data into the property tables. The code value is
   * required, while the digit value and the three case mappings fall back to the code point itself
   * when missing. A row that fails to parse is reported and skipped, and an SQLException is
   * rethrown so the outer catch ends the whole load.
   */
  private static void setUpUnicodeData(Connection dbCon) {
    try {
      Statement statement = dbCon.createStatement();
      ResultSet rs = statement.executeQuery("select code_value," +
                                                   "general_category," +
                                                   "canonical_combining_classes," +
                                                   "character_decomposition_map," +
                                                   "decimal_digit_value," +
                                                   "uppercase_mapping," +
                                                   "lowercase_mapping," +
                                                   "titlecase_mapping " +
                                               "from unicode_data");

      final int codeValueColNum                       = rs.findColumn("code_value");
      final int generalCategoryColNum                 = rs.findColumn("general_category");
      final int canonClassColNum                      = rs.findColumn("canonical_combining_classes");
      final int decompMapColNum                       = rs.findColumn("character_decomposition_map");
      final int decimalDigitValueColNum               = rs.findColumn("decimal_digit_value");
      final int uppercaseMappingColNum                = rs.findColumn("uppercase_mapping");
      final int lowercaseMappingColNum                = rs.findColumn("lowercase_mapping");
      final int titlecaseMappingColNum                = rs.findColumn("titlecase_mapping");
      
      // bracketTxt collects a tag such as <font> together with its angle brackets. decompBuf holds
      // up to 31 parsed code points, the same 31 per char that foldString allows in its output
      // buffer.
      final char[] bracketTxt = new char[16];
      final char[] decompBuf = new char[15 * 2 + 1];

      while (rs.next()) {
        try {
          char ucs2Point = rs_getHexChr(rs, codeValueColNum, -1);
          String generalCategory = rs.getString(generalCategoryColNum);
          if (generalCategory != null) generalCategory = generalCategory.trim();
          // Under JDBC getInt, a NULL class reads as 0, so the char is treated as a starter.
          final int combiningClass = rs.getInt(canonClassColNum);
          final String decompHex = rs.getString(decompMapColNum);
          final char decimalDigitMapChr = rs_getHexChr(rs, decimalDigitValueColNum, ucs2Point);

          final char upperCaseMapChr = rs_getHexChr(rs, uppercaseMappingColNum, ucs2Point);
          final char lowerCaseMapChr = rs_getHexChr(rs, lowercaseMappingColNum, ucs2Point);
          final char titleCaseMapChr = rs_getHexChr(rs, titlecaseMappingColNum, ucs2Point);

          // A null general_category throws a NullPointerException here, and the Throwable handler
          // below turns that into a skipped row.
          final boolean combining = generalCategory.equals("Mn")
                              ||    generalCategory.equals("Mc")
                              ||    generalCategory.equals("Me");
          int bracketLen = 0;
          final int len = decompHex != null
                      ?   decompHex.length()
                      :   0;
          int pos = 0;
          char ch = pos < len
                  ?   decompHex.charAt(pos)
                  :   0;
          if (ch == '<') {                     // compatibility tag, e.g. "<compat>"
            bracketTxt[bracketLen++] = ch;
            pos++;
            // Copies everything up to and including '>'. Running off the end of the field throws
            // an Error, which skips the row.
            do {
              if (pos >= len) {
                throw new Error("missing '>' in 'character_decomposition_map'");
              }
              ch = decompHex.charAt(pos++);
              if (ch == '>') break;
              bracketTxt[bracketLen++] = ch;
            } while (true);
            bracketTxt[bracketLen++] = ch;
          }
          int decompLen = 0;
          while (true) {                       // whitespace separated 4-digit hex code points
            if (pos >= len) break;
            ch = decompHex.charAt(pos++);
            // Skips spaces and control chars before each code point. If the field ends while
            // skipping, parsing stops.
            while (ch <= 0x20 && pos < len) {
              ch = decompHex.charAt(pos++);
            }
            if (pos >= len) break;
            int codePoint = 0;
            // Each code point is exactly four hex digits; after the fourth, ch holds the
            // separator, which the next pass replaces. Example: digits 0, 3, 0, 1 give ((0 * 16 +
            // 3) * 16 + 0) * 16 + 1 = 769.
            for (int k = 0; k < 4; k++) {
              final int digit = hexDigitToInt(ch);
              if (digit < 0) {
                throw new Error("invalid hex digit");
              }
              codePoint *= 16;
              codePoint += digit;
              ch = pos < len
                 ? decompHex.charAt(pos++)
                 : 0;
            }
            final char decompChr = (char) codePoint;
            decompBuf[decompLen++] = decompChr;
          }
          
          // A tag with no code points after it is dropped, so the char ends up with dtNone and
          // null text.
          if (decompLen == 0) bracketLen = 0;
          
          int decompType;
          if (decompLen == 1) decompType = dtSingleton;
          else
          if (decompLen == 2) decompType = dtDoublet;
          else                decompType = dtNone;
          // A tag overrides the type chosen by length. The search runs from dtWide down: '<font>'
          // fails at 16 through 5 and matches at 4, giving dtFont. If no name matches, the loop
          // stops when the index reaches dtNone.
          if (bracketLen > 0) {
            final String bracketStr = new String (bracketTxt, 0, bracketLen);
            decompType = dtWide;
            int comparison;
            do {
              final String decompName = compatibilityNames[decompType];
              comparison = bracketStr.compareTo(decompName);
            } while (comparison != 0 && --decompType != dtNone);
          }
          final String decompStr = decompLen > 0
                               ?   new String (decompBuf, 0, decompLen)
                               :   null;

          // All eight tables are written only after the whole row has parsed, so a skipped row
          // leaves its entries at their defaults.
          isACombiningCharacter[(int) ucs2Point]        = combining;
          canonicalCombiningClass[(int) ucs2Point]      = (short) combiningClass;
          decompositionType[(int) ucs2Point]            = (byte) decompType;
          decompositionText[(int) ucs2Point]            = decompStr;
          decimalDigitValue[(int) ucs2Point]            = decimalDigitMapChr;
          uppercaseMapping[(int) ucs2Point]             = upperCaseMapChr;
          lowercaseMapping[(int) ucs2Point]             = lowerCaseMapChr;
          titlecaseMapping[(int) ucs2Point]             = titleCaseMapChr;

        } catch (java.sql.SQLException s) {
          throw s;
        } catch (java.lang.Throwable t) {
          // Rereads the code field for the message; if even that fails, a placeholder key is
          // shown.
          String key = null;
          try {
            key = rs.getString(codeValueColNum);
          } catch (Throwable x) {
            key = "XXXX";
          }
          final String msg = t.toString();
          System.out.println("ignoring: unicode_data table row for code point '" + key + "' (" + msg + ")");
        }
      }      
      rs.close();
      statement.close();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("SetUpUnicodeData: error loading unicode_data table");
    }
  } // setupUnicodeData
  
  
  /**
   * Runs the Marc_Compose option, which marcCompose turns into NFC. An all-ASCII src comes back as
   * the same String.
   */
  public static String compose(String src) {
    String retVal = foldString(Marc_Compose, src);
    return retVal;
  }
  
  /**
   * Runs the Marc_Decompose option through marcDecompose. An all-ASCII src comes back as the same
   * String.
   */
  public static String decompose(String src) {
    String retVal = foldString(Marc_Decompose, src);
    return retVal;
  }
  
  /**
   * Maps the names NFD, NFC, NFKD and NFKC, ignoring case, to their option codes. Any other name
   * becomes -1, which returns an all-ASCII src unchanged and otherwise reaches the switch default
   * and throws an Error.
   */
  public static String foldString(String option, String src) {
    int opt = -1;
    if (option.equalsIgnoreCase("NFD")) {
      opt = NF_D;
    } else
    if (option.equalsIgnoreCase("NFC")) {
      opt = NF_C;
    } else
    if (option.equalsIgnoreCase("NFKD")) {
      opt = NF_KD;
    } else
    if (option.equalsIgnoreCase("NFKC")) {
      opt = NF_KC;
    } else {
      opt = -1;
    }
    final String dst = foldString(opt, src);
    return dst;
  }
  
  /**
   * Allocates a scratch buffer, runs the three-argument form into it, and builds the result from
   * the length that form reports. All-ASCII text skips folding, except under the three case
   * mappings, which must still run on ASCII letters.
   */
  public static String foldString(int option, String src) {
    final boolean allAscii = allAscii(src);
    final boolean caseMapping = option == FoldString.Map_Upper_Case
                             || option == FoldString.Map_Lower_Case
                             || option == FoldString.Map_Title_Case;
    if (allAscii && ! caseMapping)                   return src;        // nothing to fold in plain ASCII
    
    final int srcLen = src.length();
    // Output room is 31 chars per source char, the longest decomposition map read, for at least
    // 32 chars.
    final int tmpLen = srcLen < 32
                 ?   32 * 31
                 :   srcLen * 31;
    final char[] tmpBuf = new char[tmpLen];
    final int dstLen = foldString(option, src, tmpBuf);
    final String dstStr = new String (tmpBuf, 0, dstLen);
    return dstStr;
  }
  
  /**
   * Writes the result into dst from index 0 and returns its length; dst must be large enough, as
   * the two-argument form sizes it. K_all spans every tagged type from dtCircle to dtWide, while
   * each other K_ option spans exactly one type.
   */
  public static int foldString(int option, String src, char[] dst) {
    int dstLen = 0;
    switch (option) {
      case Marc_Compose: {
        dstLen = marcCompose(src, dst);
        break;
      }
      case Marc_Decompose: {
        dstLen = marcDecompose(src, dst);
        break;
      }
      case NF_D: {
        dstLen = NFD(src, dst);
        break;
      }
      case NF_C: {
        dstLen = NFC(src, dst);
        break;
      }
      case NF_KD: {
        dstLen = NFKD(src, dst);
        break;
      }
      case NF_KC: {
        dstLen = NFKC(src, dst);
        break;
      }
      case Map_FoldCZone: {
        dstLen = mapFoldCZone(src, dst);
        break;
      }
      case Map_FoldDigits: {
        mapFoldDigits(src, dst);
        // Digit folding turns one char into one char, so the output length equals the source
        // length.
        dstLen = src.length();
        break;
      }
      case Map_Precomposed: {
        dstLen = NFC(src, dst);
        break;
      }
      case Map_Composite: {
        dstLen = NFD(src, dst);
        break;
      } 
      case K_all: {
        dstLen = compatibilityDecompose(dtCircle, dtWide, src, dst);
        break;
      }
      case K_circle: {
        dstLen = compatibilityDecompose(dtCircle, dtCircle, src, dst);
        break;
      }
      case K_compat: {
        dstLen = compatibilityDecompose(dtCompat, dtCompat, src, dst);
        break;
      }
      case K_final: {
        dstLen = compatibilityDecompose(dtFinal, dtFinal, src, dst);
        break;
      }
      case K_font: {
        dstLen = compatibilityDecompose(dtFont, dtFont, src, dst);
        break;
      }
      case K_fraction: {
        dstLen = compatibilityDecompose(dtFraction, dtFraction, src, dst);
        break;
      }
      case K_initial: {
        dstLen = compatibilityDecompose(dtInitial, dtInitial, src, dst);
        break;
      }
      case K_isolated: {
        dstLen = compatibilityDecompose(dtIsolated, dtIsolated, src, dst);
        break;
      }
      case K_medial: {
        dstLen = compatibilityDecompose(dtMedial, dtMedial, src, dst);
        break;
      }
      case K_narrow: {
        dstLen = compatibilityDecompose(dtNarrow, dtNarrow, src, dst);
        break;
      }
      case K_noBreak: {
        dstLen = compatibilityDecompose(dtNoBreak, dtNoBreak, src, dst);
        break;
      }
      case K_small: {
        dstLen = compatibilityDecompose(dtSmall, dtSmall, src, dst);
        break;
      }
      case K_square: {
        dstLen = compatibilityDecompose(dtSquare, dtSquare, src, dst);
        break;
      }
      case K_sub: {
        dstLen = compatibilityDecompose(dtSub, dtSub, src, dst);
        break;
      }
      case K_super: {
        dstLen = compatibilityDecompose(dtSuper, dtSuper, src, dst);
        break;
      }
      case K_vertical: {
        dstLen = compatibilityDecompose(dtVertical, dtVertical, src, dst);
        break;
      } 
      case K_wide: {
        dstLen = compatibilityDecompose(dtWide, dtWide, src, dst);
        break;
      }
      
      case Map_Upper_Case: {
        dstLen = mapCase(src, uppercaseMapping, dst);
        break;
      }
      case Map_Lower_Case: {
        dstLen = mapCase(src, lowercaseMapping, dst);
        break;
      }
      case Map_Title_Case: {
        dstLen = mapCase(src, titlecaseMapping, dst);
        break;
      }
      
      case Map_Singleton: {
        dstLen = mapSingleton(src, dst);
        break;
      }
      default: {
        throw new Error("unimplemented or unknown option");
      }
    }
    return dstLen;
  }
  
  /**
   * Builds the same key layout as setUpCompositionMaps and searches for it; (char) 0 means no
   * composite. Example: starter 0x0041 with 0x0301 forms key 4260609.
   */
  private static char MapStarterCharacterAndCombiningCharacterToCompositeCharacter(
                                                       char starter,
                                                       char combining
                                                       ) {
    
    final int combiningPair = (starter << 16) | combining;
    final int index = binarySearch(combiningPair, combiningList, combiningList.length - 1);
    final char compositeChar = index == -1
                         ?   (char) 0
                         :   compositeList[index];
    return compositeChar;
  } // MapStarterCharacterAndCombiningCharacterToCompositeCharacter
  
  /**
   * For each unit: map singletons, decompose canonically, sort marks by combining class,
   * recompose, then append. Because this works unit by unit, composition never crosses a unit
   * boundary. The 465-char unit buffer gives each of up to 15 unit chars room for a 31-char
   * expansion.
   */
  private static int NFC(String source, char[] dstBuf) {
    final char[] unitBuf = new char [15 * 31];
    final int srcLen = source.length();
    int srcPos = 0;
    int dstPos = 0;
    
    while (srcPos < srcLen) {
      int unitLen = getUnit(source, srcPos, srcLen, unitBuf);
      srcPos += unitLen;
      
      mapSingleton(unitBuf, unitLen);
      
      unitLen = canonicalDecomposition(unitBuf, unitLen);
      
      canonicalOrder(unitBuf, unitLen);
      
      unitLen = canonicalComposition(unitBuf, unitLen);
      
      dstPos = putUnit(dstBuf, dstPos, unitBuf, unitLen);
    } // for each source character
    return dstPos;
  }
  
  /**
   * Runs the same per-unit steps as NFC, without the final composition.
   */
  private static int NFD(String source, char[] dstBuf) {
    final char[] unitBuf = new char [15 * 31];
    final int srcLen = source.length();
    int srcPos = 0;
    int dstPos = 0;
    
    while (srcPos < srcLen) {
      int unitLen = getUnit(source, srcPos, srcLen, unitBuf);
      srcPos += unitLen;
      
      mapSingleton(unitBuf, unitLen);
      
      unitLen = canonicalDecomposition(unitBuf, unitLen);
      
      canonicalOrder(unitBuf, unitLen);
      
      dstPos = putUnit(dstBuf, dstPos, unitBuf, unitLen);
    } // for each source character
    return dstPos;
  }
  
  /**
   * Like NFC, except completeDecomposition also expands tagged compatibility maps and singletons
   * before the ordering and recomposition steps.
   */
  private static int NFKC(String source, char[] dstBuf) {
    final char[] unitBuf = new char [15 * 31];
    final int srcLen = source.length();
    int srcPos = 0;
    int dstPos = 0;
    
    while (srcPos < srcLen) {
      int unitLen = getUnit(source, srcPos, srcLen, unitBuf);
      srcPos += unitLen;
      
      mapSingleton(unitBuf, unitLen);
      
      unitLen = completeDecomposition(unitBuf, unitLen);
      
      canonicalOrder(unitBuf, unitLen);
      
      unitLen = canonicalComposition(unitBuf, unitLen);
      
      dstPos = putUnit(dstBuf, dstPos, unitBuf, unitLen);
    } // for each source character
    return dstPos;
  }
  
  /**
   * Like NFKC, without the recomposition step.
   */
  private static int NFKD(String source, char[] dstBuf) {
    final char[] unitBuf = new char [15 * 31];
    final int srcLen = source.length();
    int srcPos = 0;
    int dstPos = 0;
    
    while (srcPos < srcLen) {
      int unitLen = getUnit(source, srcPos, srcLen, unitBuf);
      srcPos += unitLen;
      
      mapSingleton(unitBuf, unitLen);
      
      unitLen = completeDecomposition(unitBuf, unitLen);
      
      canonicalOrder(unitBuf, unitLen);
      
      dstPos = putUnit(dstBuf, dstPos, unitBuf, unitLen);
    } // for each source character
    return dstPos;
  }
  
  /**
   * True when no char is above 0x7F; an empty string counts as all ASCII.
   */
  private static boolean allAscii(String s) {
  
    final int length = s.length();
    for (int k = 0; k < length; k++) {
      final char c = s.charAt(k);
      if (c > (char) 0x007F) {
        return false;
      }
    }
    return true;
  } // allAscii
  
  /**
   * True only if every one of the first count chars is flagged in representableInMarc; a count of
   * 0 gives true.
   */
  private static boolean allMarc(char[] unit, int count) {
    for (int k = 0; k < count; k++) {
      final char c = unit[k];
      if (! representableInMarc[c]) return false;
    }
    return true;
  }

  /**
   * Searches list[0..high], with high inclusive; the list must be ascending. Returns the index of
   * number or -1, and a null list gives -1. When keys repeat, the index of any one copy may come
   * back.
   */
  private static int binarySearch(int number, int[] list, int high) {
  
    if (list == null) return -1;
    
    int low = 0;           /* number of first element           */
                           /* number of last element, high      */
    int middle;            /* number of middle element          */
    
    while (low <= high) {
      middle = (low + high) / 2;
      final int value = list[middle];
      if (number < value) {
        high = middle - 1;
      } else
      if (number > value) {
        low = middle + 1;
      } else
        return middle;
    }
    return -1;
  } // binarySearch
  
  /**
   * Recomposes a canonically ordered unit in place and returns its new length.
   */
  private static int canonicalComposition(char[] unit, int count) {
    
    if (count == 1) return count;                 // nothing to do
    final char fc = unit[0];                      // first character
    // A precomposed Hangul syllable is left as it is. A leading jamo goes to the arithmetic Hangul
    // path instead of the pair table.
    if (fc >= SBase && fc <= EndOfHangulCompositeRange) return count;
    if (fc >= StartHangulLeadingRange && fc <= EndOfHangulLeadingRange) {
      count = hangulCanonicalComposition(unit, count);
      return count;
    }
    // Each class 0 char is a possible starter. The chars after it are tried in order, and each one
    // that merges is removed.
    for (int sp = 0; sp < count; sp++) {          // starter position
      char sc = unit[sp];                         // starter character
      final int scClass = canonicalCombiningClass[sc];
      if (scClass != 0) continue;                 // not a starter
      int cp = sp;                                // combining position
      next_combiner:
        while (++cp < count) {                    // each combining character after the starter
          final char cc = unit[cp];
          final int ccClass = canonicalCombiningClass[cc];
          // A candidate is blocked when some char between it and the starter has class 0 or the
          // same class as the candidate. Example: starter, class 230, class 230: if the first mark
          // does not compose, it blocks the second.
          for (int bp = sp + 1; bp < cp; bp++) {
            final char bc = unit[bp];
            final int bcClass = canonicalCombiningClass[bc];
            final boolean blocked = bcClass == 0 || bcClass == ccClass;
            if (blocked) continue next_combiner;
          }
          final char composite = MapStarterCharacterAndCombiningCharacterToCompositeCharacter(sc, cc);
          if (composite == (char) 0) continue next_combiner;
          // On a match, the composite replaces the starter and is the starter for later
          // candidates. The candidate is removed, and cp steps back so the char that slid into its
          // slot is tried next.
          sc = composite;
          unit[sp] = sc;
          count = shuffleLeft(unit, count, cp, 1);
          cp--;
        }
    } // starters
    return count;
  } // canonicalComposition
  
  /**
   * Expands two-char canonical maps in place and returns the new length; the unit buffer must have
   * room for the growth.
   */
  private static int canonicalDecomposition(char[] unit, int count) {
  
    final char h = unit[0];             // first character
    if (h >= BeginHangulCompositeRange && h <= EndOfHangulCompositeRange) {
      // the marks after the syllable move right to make room for its jamo
      count = shuffleRight(unit, count, 1, 2);
      // Example: unit [S, m] grows to [S, _, _, m], and the jamo fill slots 0 to 2. Without a
      // trailing jamo, slot 2 is closed, leaving [L, V, m] with length 3.
      if (hangulCanonicalDecomposition(unit) == 2) count = shuffleLeft(unit, count, 2, 1);
    } else {
      int k = 0;
      while (k < count) {
        final char c = unit[k];
        final int type = decompositionType[c];
        if (type != dtDoublet) {  // only canonical (two character) decompositions
          k++;
          continue;
        }
        final String decomposition = decompositionText[c];
        final char base = decomposition.charAt(0);
        final char mark = decomposition.charAt(1);
        // Opens one slot after k and writes base and mark there. k is kept, so the new base is
        // expanded again if it also has a two-char map; the mark is checked on a later step.
        count = shuffleRight(unit, count, 1 + k, 1);
        unit[0 + k] = base;
        unit[1 + k] = mark;
      }
    }
    return count;
  }
  
  
  /**
   * Bubble-sorts adjacent chars by combining class until a full pass makes no swap. Equal classes
   * never swap, so their relative order is kept. Example: classes 0, 230, 220 become 0, 220, 230.
   */
  private static void canonicalOrder(char[] unitBuf, int unitLen) {
    
    boolean changed;
    do {
      changed = false;
      for (int thisPos = 1; thisPos < unitLen; thisPos++) {
        final int lastPos = thisPos - 1;
        final char lastChar = unitBuf[lastPos];
        final char thisChar = unitBuf[thisPos];
        final int lastType = canonicalCombiningClass[lastChar];
        final int thisType = canonicalCombiningClass[thisChar];
        // a starter (class 0) never moves past a mark
        final boolean swapThem = (lastType > thisType && thisType != 0);
        if (swapThem) {
          changed = true;
          unitBuf[lastPos] = thisChar;
          unitBuf[thisPos] = lastChar;
        }
      }
    } while (changed);
  } // canonicalOrder
  
  /**
   * Throws an Error if any key is smaller than the key before it; equal neighbours pass.
   */
  private static void checkSort(int[] list) {
    final int length = list.length;
    for (int k = 1; k < length; k++) {
      final int lastNum = list[k - 1];
      final int thisNum = list[k + 0];
      if (lastNum > thisNum) throw new Error("list not sorted");
    }
  } // checkSort
  
  /**
   * For each unit, keeps replacing the unit's first char with its decomposition while that char's
   * type is within minDecompType to maxDecompType, inclusive. It stops once the expansion starts
   * with a char of another type. Marks after the first char are copied unchanged.
   */
  private static int compatibilityDecompose(int minDecompType, int maxDecompType, String source, char[] dstBuf) {
    final char[] unitBuf = new char [15 * 31];
    final int srcLen = source.length();
    int srcPos = 0;
    int dstPos = 0;
    
    while (srcPos < srcLen) {
      int unitLen = getUnit(source, srcPos, srcLen, unitBuf);
      srcPos += unitLen;
      while (true) {
        final char c = unitBuf[0];
        final int type = decompositionType[c];
        final boolean match = type >= minDecompType && type <= maxDecompType;
        if (! match) break;
        final String decomposition = decompositionText[c];
        unitLen = replaceCharAtPosWithString(unitBuf, unitLen, 0, decomposition);
      }
      
      dstPos = putUnit(dstBuf, dstPos, unitBuf, unitLen);
    }
    
    return dstPos;
  } // compatibilityDecomposition
  
  /**
   * Like canonicalDecomposition, but any char whose type is not dtNone (tagged, singleton or
   * two-char) is replaced by its whole map. k is not advanced, so the replacement's first char is
   * examined again. This depends on every type other than dtNone having non-null text, which
   * setUpUnicodeData ensures by dropping tags that have no code points.
   */
  private static int completeDecomposition(char[] unit, int count) {
  
    final char h = unit[0];             // first character
    if (h >= BeginHangulCompositeRange && h <= EndOfHangulCompositeRange) {
      // the marks after the syllable move right to make room for its jamo
      count = shuffleRight(unit, count, 1, 2);
      if (hangulCanonicalDecomposition(unit) == 2) count = shuffleLeft(unit, count, 2, 1);
    } else {
      int k = 0;
      while (k < count) {
        final char c = unit[k];
        final int type = decompositionType[c];
        if (type == dtNone) {
          k++;
          continue;
        }
        final String decomposition = decompositionText[c];
        count = replaceCharAtPosWithString(unit, count, k, decomposition);
      }
    }
    return count;
  }
  
  /**
   * Builds one syllable from the leading jamo, vowel and optional trailing jamo at the front of
   * the unit, and returns 1. If index 1 holds no valid vowel, the unit is left unchanged. Example:
   * 4352, 4449, 4520 give (0 * 21 + 0) * 28 + 1 + 44032 = 44033.
   */
  private static int hangulCanonicalComposition(char[] unit, int count) {
    char L = unit[0];
    char V = unit[1];
    if (count < 2) V = (char) 0;
    char T = unit[2];
    if (count < 3) T = (char) 0;
    final int LIndex = L - LBase;  // L - 0x1100
    final int VIndex = V - VBase;  // V - 0x1161
    int TIndex = T - TBase;        // T - 0x11A7;
    if (VIndex < 0 || VIndex >= VCount) return count;  // no action necessary
    // A missing or out-of-range trailing jamo, and TBase itself, give TIndex 0, which is the
    // syllable without a trailing jamo.
    if (TIndex <= 0 || TIndex >= TCount) {
      TIndex = 0;
    }
    final int S = (LIndex * VCount + VIndex) * TCount + TIndex + SBase;
    unit[0] = (char) S;	// new composite
    return 1;
  }

  /**
   * Splits the syllable at unit[0] into leading, vowel and trailing jamo at indexes 0 to 2. It
   * returns 3, or 2 when the trailing index is 0, in which case slot 2 holds TBase. Example: 44033
   * has offset 1, giving 4352, 4449, 4520 and count 3. Callers must keep indexes 1 and 2 free
   * before calling.
   */
  private static int hangulCanonicalDecomposition(char[] unit) {

    final char c = unit[0];
    int offsetS = c - SBase;
    if (offsetS < 0)   throw new Error("character too small to be a hangul composite");
    if (offsetS >= SCount) throw new Error("character too large to be a hangul composite");
    int offsetL = offsetS / NCount;
    offsetS    %= NCount;
    int offsetV = offsetS / TCount;
    int offsetT = offsetS % TCount;
    final char L = (char) (LBase + offsetL);
    final char V = (char) (VBase + offsetV);
    final char T = (char) (TBase + offsetT);
    unit[0] = L;
    unit[1] = V;
    unit[2] = T;
    final int count = offsetT == 0
                    ?   2
                    :   3;
    return count;
  }

  /**
   * Returns the value of one hex digit in either case, or -1 for any other char.
   */
  private static int hexDigitToInt(char digit) {
    if (digit >= '0' && digit <= '9') return              digit - '0';
    if (digit >= 'A' && digit <= 'F') return 0xA + (digit - 'A');
    if (digit >= 'a' && digit <= 'f') return 0xA + (digit - 'a');
    return -1;
  }
  
  /**
   * Maps only the first char of each unit through map and leaves marks untouched. A 0 entry, as
   * for a code point with no loaded row, leaves the char as it is. The output length equals the
   * input length.
   */
  private static int mapCase(String source, char[] map, char[] dstBuf) {
    final char[] unitBuf = new char [15 * 31];
    final int srcLen = source.length();
    int srcPos = 0;
    int dstPos = 0;
    
    while (srcPos < srcLen) {
      final int unitLen = getUnit(source, srcPos, srcLen, unitBuf);
      srcPos += unitLen;
      
      final char c = unitBuf[0];
	final char mapping = map[c];
	if (mapping != 0) {
	    unitBuf[0] = mapping;
	}
      
      dstPos = putUnit(dstBuf, dstPos, unitBuf, unitLen);
    } // for each source character
    return dstPos;
  } // mapCase
  
  /**
   * Repeatedly expands tagged compatibility maps, but only for units whose first char lies in the
   * compatibility zone bounds below; all other units are copied unchanged.
   */
  private static int mapFoldCZone(String source, char[] dstBuf) {
    final int beginCompZone =    63744;        // 0xF900
    final int   endCompZone =    65519;        // 0xFFEF
    final char[] unitBuf = new char [15 * 31];
    final int srcLen = source.length();
    int srcPos = 0;
    int dstPos = 0;
    
    while (srcPos < srcLen) {
      int unitLen = getUnit(source, srcPos, srcLen, unitBuf);
      srcPos += unitLen;
      final char f = unitBuf[0];
      if (f >= beginCompZone && f <= endCompZone) {
        while (true) {
          final char c = unitBuf[0];
          final int type = decompositionType[c];
          final boolean match = type >= dtCircle && type <= dtWide;
          if (! match) break;
          final String decomposition = decompositionText[c];
          unitLen = replaceCharAtPosWithString(unitBuf, unitLen, 0, decomposition);
        }
      }
      
      dstPos = putUnit(dstBuf, dstPos, unitBuf, unitLen);
    } // for each source character
    return dstPos;
  } // mapFoldCZone
  
  /**
   * Replaces each non-combining char with its decimalDigitValue entry when that entry is nonzero.
   * The loader defaults the entry to the char itself, so a char that has a row but no digit value
   * maps to itself. dstBuf must hold at least the source length.
   */
  private static void mapFoldDigits(String source, char[] dstBuf) {
    final int srcLen = source.length();
    for (int k = 0; k < srcLen; k++) {
      char c = source.charAt(k);
      // combining characters are left unchanged
      final char value = isACombiningCharacter[c]
                     ?   0
                     :   decimalDigitValue[c];
      if (value != '\0') c = value;
      dstBuf[k] = c;
    }
  } // mapFoldDigits
  
  /**
   * Replaces in place each char that has an untagged one-char map with that char. It maps one
   * level only and never changes the unit length.
   */
  private static void mapSingleton(char[] unitBuf, int unitLen) {
    for (int k = 0; k < unitLen; k++) {
      char c = unitBuf[k];
      final int type = decompositionType[c];
      if (type == dtSingleton) {
        final String decomposition = decompositionText[c];
        c = decomposition.charAt(0);
        unitBuf[k] = c;
      }
    }
  } // mapSingleton
  
  /**
   * Applies the in-place singleton mapping to each unit and appends the results.
   */
  private static int mapSingleton(String source, char[] dstBuf) {
    final char[] unitBuf = new char [15 * 31];
    final int srcLen = source.length();
    int srcPos = 0;
    int dstPos = 0;
    
    while (srcPos < srcLen) {
      final int unitLen = getUnit(source, srcPos, srcLen, unitBuf);
      srcPos += unitLen;
      
      mapSingleton(unitBuf, unitLen);
      
      dstPos = putUnit(dstBuf, dstPos, unitBuf, unitLen);
    } // for each source character
    return dstPos;
  } // mapSingleton
  
  private static int marcCompose(String source, char[] dstBuf) {
  
    final int dstLen = NFC(source, dstBuf);               // simply compose whatever it is
    return dstLen;
  }
  
  /**
   * Decomposes the source unit by unit through marcDecomposeUnit.
   */
  private static int marcDecompose(String source, char[] dstBuf) {
    final char[] unitBuf = new char [15 * 31];
    final int srcLen = source.length();
    int srcPos = 0;
    int dstPos = 0;
    // for each source unit
    while (srcPos < srcLen) {
      int unitLen = getUnit(source, srcPos, srcLen, unitBuf);
      srcPos += unitLen;
      unitLen = marcDecomposeUnit(unitBuf, unitLen);
      dstPos = putUnit(dstBuf, dstPos, unitBuf, unitLen);
    } // for each source character
    return dstPos;
  } // marcDecompose
  
  /**
   * Tries stronger changes in turn and stops at the first stage where every char is flagged in
   * representableInMarc: unchanged, then singletons mapped, then reordered and composed. If no
   * stage passes, the result is fully canonically decomposed and reordered.
   */
  private static int marcDecomposeUnit(char[] unit, int count) {
    boolean allMarc = allMarc(unit, count);
    if (allMarc) return count;
    mapSingleton(unit, count);
    allMarc = allMarc(unit, count);
    if (allMarc) return count;
    canonicalOrder(unit, count);
    count = canonicalComposition(unit, count);
    allMarc = allMarc(unit, count);
    if (allMarc) return count;
    count = canonicalDecomposition(unit, count);
    canonicalOrder(unit, count);
    return count;
  }
  
  /**
   * Appends unitLen chars to dstBuf at dstPos and returns the position after them, which is where
   * the next unit starts.
   */
  private static int putUnit(char[] dstBuf, int dstPos, char[] unitBuf, int unitLen) {
    int unitPos = 0;
    while (unitPos < unitLen) {
      final char c = unitBuf[unitPos++];
      dstBuf[dstPos++] = c;
    }
    return dstPos;
  } // putUnit
  
  /**
   * Sorts v ascending over left to right, inclusive, moving p in step with it. The middle element
   * is swapped to left as the pivot, smaller keys are gathered after it, then the pivot is put at
   * last and each side is sorted recursively.
   */
  private static void quickSort(int[] v, char[] p, int left, int right) {
    
    if (left >= right) return;

    if (right - left <= 16) {                     // small ranges use a simple selection sort
      sort(v, p, left, right);
      return;
    }
    swap(v, p, left, (left + right) / 2);
    int last = left;
    for (int i = left + 1; i <= right; i++) {
      if (v[i] < v[left]) {
        last++;
        swap(v, p, last, i);
      }
    }
    swap(v, p, left, last);
    quickSort(v, p, left, last - 1);
    quickSort(v, p, last + 1, right);
    
  } // quickSort
  
  /**
   * Replaces one char with a string by moving the tail right by strLen - 1, working from the end,
   * then writing the string. Example: [a, b, c], position 0, "xy" gives [x, y, b, c] with length
   * 4.
   */
  private static int replaceCharAtPosWithString(char[] buffer, int length, int position, String string) {
    final int strLen = string.length();
    int newLen = length - 1 + strLen;
    int dstPos = newLen - 1;
    int srcPos = length - 1;
    
    while (srcPos > position) {
      buffer[dstPos--] = buffer[srcPos--];
    }
    
    for (int k = 0; k < strLen; k++) {
      final char c = string.charAt(k);
      buffer[position++] = c;
    }
    
    return newLen;
  } // replaceCharAtPosWithString
  
  // a negative defaultChar means the value is required
  private static char rs_getHexChr(ResultSet rs, int colNum, int defaultChar) throws SQLException {
    // The trimmed field must be exactly four hex digits, read high digit first; for example, 0041
    // gives 65. A NULL or wrong-length field returns defaultChar, or throws an Error when
    // defaultChar is negative, and the per-row handlers of both loaders catch that Error.
    String raw = rs.getString(colNum);
    if (raw == null) {
      if (defaultChar < 0) {
        throw new Error("rs_getHexChr: missing invalid digit hex code '" + raw + "'" + "in unicode_data table");
      }
      return (char) defaultChar;
    }
    raw = raw.trim();
    final int len = raw.length();
    if (len != 4) {
      if (defaultChar < 0) {
        throw new Error("rs_getHexChr: invalid digit hex code '" + raw + "'" + "in unicode_data table");
      }
      return (char) defaultChar;
    }
    final char c0 = raw.charAt(0);
    final char c1 = raw.charAt(1);
    final char c2 = raw.charAt(2);
    final char c3 = raw.charAt(3);
    final int d0 = hexDigitToInt(c0);
    final int d1 = hexDigitToInt(c1);
    final int d2 = hexDigitToInt(c2);
    final int d3 = hexDigitToInt(c3);
    if (d0 < 0 || d1 < 0 || d2 < 0 || d3 < 0) {
      if (defaultChar >= 0                    // a blank field counts as missing
      &&  c0 <= 0x20
      &&  c1 <= 0x20
      &&  c2 <= 0x20
      &&  c3 <= 0x20
      ) {
        return (char) defaultChar;
      }
      throw new Error("rs_getHexChr: invalid hex digit sequence in '" + raw + "'" + "in unicode_data table");
    }
    final char ch = (char) (  d0 << 12
                            | d1 << 8
                            | d2 << 4
                            | d3);
    return ch;
  } // rs_getHexChr
  
  /**
   * Does the same four-digit parse without trimming, and returns 'x' for NULL, a wrong length or a
   * non-hex digit.
   */
  private static char rs_getHexChrX(ResultSet rs, int colNum) throws SQLException {
    final char DEFAULT = 'x';
    String raw = rs.getString(colNum);
    if (raw == null) return DEFAULT;
    final int len = raw.length();
    if (len != 4) return DEFAULT;
    final char c0 = raw.charAt(0);
    final char c1 = raw.charAt(1);
    final char c2 = raw.charAt(2);
    final char c3 = raw.charAt(3);
    final int d0 = hexDigitToInt(c0);
    final int d1 = hexDigitToInt(c1);
    final int d2 = hexDigitToInt(c2);
    final int d3 = hexDigitToInt(c3);
    if (d0 < 0 || d1 < 0 || d2 < 0 || d3 < 0) return DEFAULT;
    final char ch = (char) (  d0 << 12
                            | d1 << 8
                            | d2 << 4
                            | d3);
    return ch;
  } // rs_getHexChrX
  
  /**
   * Removes count chars at position by moving the tail left and returns length - count; chars past
   * the new length keep their old values. Example: [a, b, c, d], position 1, count 1 gives [a, c,
   * d] with length 3.
   */
  private static int shuffleLeft(char[] buffer, int length, int position, int count) {
    final int strLen = count;
    int newLen = length - strLen;
    int srcPos = position + strLen;
    int dstPos = position;
    
    while (srcPos < length) {
      buffer[dstPos++] = buffer[srcPos++];
    }
    
    return newLen;
  } // shuffleLeft
  
  /**
   * Opens a gap of count chars at position by moving the tail right, copying from the end so
   * nothing is overwritten too early. The gap keeps its old contents until the caller fills it.
   * Example: [a, b], position 1, count 2 gives [a, _, _, b] with length 4.
   */
  private static int shuffleRight(char[] buffer, int length, int position, int count) {
    final int strLen = count;
    int newLen = length + strLen;
    int dstPos = newLen - 1;
    int srcPos = length - 1;
    
    while (srcPos >= position) {
      buffer[dstPos--] = buffer[srcPos--];
    }
    
    return newLen;
  } // shuffleRight
  
  /**
   * Selection sort over lo to high, inclusive: each pass moves the largest key, with its partner
   * in p, to high and then shrinks high.
   */
  private static void sort(int[] v, char[] p, int lo, int high) {
    for (; lo < high; high--) {
      int max = v[lo];
      int pos = lo;
      for (int k = lo + 1; k <= high; k++) {
        final int val = v[k];
        if (val > max) {
          max = val;
          pos = k;
        }
      }
      swap(v, p, pos, high);
    }
  }
  
  /**
   * Swaps indexes a and b in both arrays, which keeps each key paired with its composite.
   */
  private static void swap(int[] v, char[] p, int a, int b) {
    final int tv = v[a];
    final char tp = p[a];
    v[a] = v[b];
    p[a] = p[b];
    v[b] = tv;
    p[b] = tp;
  }

} // class FoldString

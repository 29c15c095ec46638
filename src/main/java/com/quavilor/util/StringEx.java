package com.quavilor.util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.Context;
import javax.rmi.PortableRemoteObject;

/**
 * The <code>StringEx</code> class provides static helper methods for
 * working with strings.
 */
public class StringEx  {

	/**
	 * Filled lazily by getCachedString on its first successful lookup and then shared by every
	 * caller in the JVM. A failed lookup leaves it null, so the next call tries again.
	 */
	static IpacStringCache m_beanStringCache = null;
	static Context         m_ctx = null;

	/**
	 * Converts a string to an array of byte data in which each 8 bits
	 * represents a character originally in the string.
	 *
	 * @param str the string to parse. .
	 * @return byte converted string.
	 */
	public static byte[] getBytes(String str) {
		// Keeps only the low 8 bits of each char, so 'é' (0xE9) becomes the byte -23 and any char
		// above 0xFF loses its high byte. Null gives null, not an empty array.
		if(str != null) {
			byte []lbyte = new byte[str.length()] ;
			for(int indx=0; indx<str.length(); indx++) {
				lbyte[indx] = (byte)(str.charAt(indx));
			}
			return(lbyte);
		}
		else {
			return(null);
		}
	}

	/**
	 * The <code>getCachedString</code> method retrieves the string from the Cache foir the specified code in the specified language.
	 *
	 * @param code code for the string to retrieve.
	 * @param lang selected language.
	 */
	public static String getCachedString(String code, String lang)
		throws Exception {

		String rtnStr = "";
		try {
			// A null or empty language falls back to "eng".
			if (lang == null || lang.equals("")) {lang = "eng";}
			if (m_beanStringCache == null) {
				if (m_ctx == null) {
					m_ctx = JContext.getInitialContext();
				}

				String lookupprefix = "";
				// The optional system property is put in front of the JNDI name, so a prefix of
				// "ejb/" looks up "ejb/IpacStringCache". When the property is unset, the bare name
				// is used.
				lookupprefix = System.getProperty("quavilor.context.lookup.prefix");
				if (lookupprefix == null) {lookupprefix = "";}

				// Get name from JNDI
				Object objref = m_ctx.lookup(lookupprefix + "IpacStringCache");
				// Narrow type
				IpacStringCacheHome home = (IpacStringCacheHome)
					PortableRemoteObject.narrow(objref,IpacStringCacheHome.class);
				// Create EJB object
				m_beanStringCache = home.create();
			}
			// Invoke methods
			if (m_beanStringCache != null) {
				rtnStr = m_beanStringCache.getString(code, lang);
			}
		} catch (Exception e) {
			// Every failure, in the lookup or in the call, yields "" instead of propagating.
			// Despite the throws clause this method never throws, and callers cannot tell a
			// missing code from a failed lookup.
			rtnStr = "";
		} catch (Throwable th) {
			rtnStr = "";
		}
		return rtnStr;
	}

	/**
	 * The <code>getSelectedLangCachedString</code>method retrieves the string from the Cache foir the specified code in the specified language.
	 *
	 * @param code code for the string.
	 * @param datamap list of the string information
	 */
	public static String getSelectedLangCachedString(String code, HashMap datamap)
		throws Exception {

		// datamap must not be null. A missing language key passes null on, which getCachedString
		// turns into "eng".
		String langCode = (String)datamap.get("quavilor.selected.language");
		try {
			String rtnStr = getCachedString(code, langCode);
			return(rtnStr);
		}catch (Exception e){
			throw e;
		}
	}

	/**
	 * The <code>getSortTitle</code> method returns the sorted title for the specified title.
	 * <br>
	 * Also allows for article removal if the title begins with an article.
	 * Standard author sort functionality, such as giving sort to names with capital
	 * case when multiple name parts exist, is *NOT* applied.
	 *
	 * @param title title to convert.
	 * @param lang language code for the title (not used).
	 * @returns the sorted-equivalent title.
	 */
	public static String getSortTitle(String title, String lang) {
		// Null and "" are returned as given; everything else comes back upper-cased.
		if(title == null || title.equals("")){return(title);}
		// Compare in upper case
		String rtnStr = title.toUpperCase();
		// Do articles
		String[] articles = {"the", "a", "an"};
		// Only the first matching article is removed, and it must be followed by a space. "The
		// Hobbit" gives "HOBBIT", while "THEATRE" and a bare "A" stay as they are.
		for(int i=0;i<articles.length;i++){
			String art = articles[i].toUpperCase()+ " ";
			int len = art.length();
			if(rtnStr.length() >= len){
				String sub = rtnStr.substring(0, len);
				if(sub.equals(art)){
					return(rtnStr.substring(len));
				}
			}
		}
		return rtnStr;
	}

	/**
	 * The <code>isNumeric</code> method determines whether or not a string is numeric.
	 *
	 * @param str string to test.
  	 * @returns "true" if numeric.
	 */
	public static boolean isNumeric(String str) {
		try {
			// Anything Double.parseDouble accepts counts, including "1e5", "NaN", "Infinity" and
			// blank-padded numbers. Null is not caught here and throws NullPointerException.
			double d = Double.parseDouble(str);
		}
		catch(NumberFormatException ne){
			return(false);
		}
		return(true);
	}

	/**
	 * The <code>ConvertPCode</code> method is used to encode or decode the PCode value based on the direction flag. A positive
	 * value signals an encode.
	 *
	 * @param str string to convert.
  	 * @param direction encode/decode flag.
	 * @returns an encoded or decoded string based on the direction flag.
	 */
	public static String ConvertPCode(String str, int direction){
		int modval = 240;
		int val1 = 5;
		int val2 = 11;
		int val3 = 19;
		int offset = 1;
		int i = 0;
		int c = 0;
		char s = 0;
		String newStr = "";
		// Each char is shifted by 5, 11 or 19 according to its position mod 3, wrapped mod 240 and
		// raised by 1. For example, 'A' (65) at position 0 encodes to 71, and decoding 71 gives 71
		// - 5 - 1 = 65. A direction of 0 or below decodes. str must not be null.
		if(direction > 0){
			for(i=0; i<str.length(); i++){
				s = str.charAt(i);
				c = (int)s;
				switch(i%3){
					case 0:{ c = ((c+val1)%modval)+ offset; break; }
					case 1:{ c = ((c+val2)%modval)+ offset; break; }
					case 2:{ c = ((c+val3)%modval)+ offset; break; }
				}
				newStr += (char)c;
			}	
		}else{
			for(i=0; i<str.length(); i++){
				s = str.charAt(i);
				c = (int)s;
				switch(i%3){
					case 0: c -= val1; if(c < 0) c = modval+c; c-= offset; break;
					case 1: c -= val2; if(c < 0) c = modval+c; c-= offset; break;
					case 2: c -= val3; if(c < 0) c = modval+c; c-= offset; break;
				}	
				newStr += (char)c;
			}	
		}
		return(newStr);
	}

	/**
	 * The <code>charPos</code> method finds the position of a character within a string.
	 *
	 * @param sb string to test.
	 * @param ch character to find.
  	 * @returns Integer.MAX_VALUE if the character was not found.
	 */
	public static int charPos(StringBuffer sb, char ch){

		int nCnt,nLen;

		nLen = sb.length();
		for (nCnt = 0; nCnt < nLen; ++nCnt) {
			if (sb.charAt(nCnt) == ch) return nCnt;
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * The <code>charPos</code> method finds the position of a character within a string starting from a specified position.
	 *
	 * @param sb string to test.
	 * @param nStartPos position to start reading.
	 * @param ch character to find.
  	 * @returns Integer.MAX_VALUE if the character was not found.
	 */
	public static int charPos(StringBuffer sb, int nStartPos, char ch){

		int nCnt,nLen;

		nLen = sb.length();
		// A negative nStartPos makes charAt throw StringIndexOutOfBoundsException. A start at or
		// beyond the length returns Integer.MAX_VALUE.
		for (nCnt = nStartPos; nCnt < nLen; ++nCnt) {
			if (sb.charAt(nCnt) == ch) return nCnt;
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * The <code>charPos</code> method finds the position of a character within a string.
	 *
	 * @param sb string to test.
	 * @param ch character to find.
  	 * @returns Integer.MAX_VALUE if the character was not found.
	 */
	public static int charPos(String sb, char ch){

		int nCnt,nLen;

		nLen = sb.length();
		for (nCnt = 0; nCnt < nLen; ++nCnt) {
			if (sb.charAt(nCnt) == ch) return nCnt;
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * The <code>charPos</code> method finds the position of a character within a string starting from a specified position.
	 *
	 * @param sb string to test.
	 * @param nStartPos position to start reading.
	 * @param ch character to find.
  	 * @returns Integer.MAX_VALUE if the character was not found.
	 */
	public static int charPos(String sb, int nStartPos, char ch){

		int nCnt,nLen;

		nLen = sb.length();
		// Same start rules as the StringBuffer form.
		for (nCnt = nStartPos; nCnt < nLen; ++nCnt) {
			if (sb.charAt(nCnt) == ch) return nCnt;
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * The <code>charPosRel</code> method returns the position in the string relative to a starting position.
	 * <br>
	 * In other words, if the position of a character in the string is 20 in the absolute sense, if the start positon is 15, then the
	 * position that will be returned is 5 from relative sense for the character.
	 * <br>
	 * The string length minus the starting position is returned if character not found.
	 *
	 * @param sb string to test.
	 * @param nStartPos position to start reading.
	 * @param ch character to find.
  	 * @returns the relative position.
	 */
	public static int charPosRel(StringBuffer sb, int nStartPos, char ch){

		int nCnt,nLen;

        nLen = sb.length();
        for (nCnt = nStartPos; nCnt < nLen; ++nCnt) {
			// In "abc,de" from start 1, ',' gives 2. When the char is absent the result is the
			// remaining length, 6 - 1 = 5, so callers can take that many characters either way.
			if (sb.charAt(nCnt) == ch) return nCnt - nStartPos;
        }
        return sb.length() - nStartPos;  /* could not find the char */
	}

	/**
	 * The <code>charPosRel</code> method returns the position in the string relative to a starting position.
	 * <br>
	 * In other words, if the position of a character in the string is 20 in the absolute sense, if the start positon is 15, then the
	 * position that will be returned is 5 from relative sense for the character.
	 * <br>
	 * The string length minus the starting position is returned if character not found.
	 *
	 * @param sb string to test.
	 * @param nStartPos position to start reading.
	 * @param ch character to find.
  	 * @returns the relative position.
	 */
	public static int charPosRel(String sb, int nStartPos, char ch){

		int nCnt,nLen;

        nLen = sb.length();
        for (nCnt = nStartPos; nCnt < nLen; ++nCnt) {
			if (sb.charAt(nCnt) == ch) return nCnt - nStartPos;
        }
        return sb.length() - nStartPos;  /* could not find the char */
	}

	/**
	 * The <code>count</code> method returns the number of substrings in the string with the specified delimeter.
	 *
	 * @param str string to parse.
	 * @param dlim token delimeter.
  	 * @returns the number of token substrings in the string.
	 */
	public static int count(String str, int dlim){

		// Counts delimiter occurrences, not tokens: "a,b,c" gives 2 and "abc" gives 0. dlim is a
		// char code, as for String.indexOf(int).
		int	nCount = 0,
			startpos = 0,
			endpos = str.indexOf(dlim, startpos);
		if(endpos == -1) {return(nCount);}
		while(endpos != -1){
			nCount++;
			startpos = endpos + 1;
			endpos = str.indexOf(dlim, startpos);
		}
		return(nCount);
	}

	/**
	 * The <code>createSelectionArray</code> method returns an array for the specified object set selection.
	 *
	 * @param selection object set selection string.
  	 * @returns the integer array of selected items in relative order to the object set.
	 */
	public static int[] createSelectionArray(String selection){
		if( selection != null && !selection.equals("") ) {
			// Order matters here. Spaces around dashes are removed before the remaining spaces
			// become commas, so "1 - 3" stays one range. ';', ':' and spaces all act as
			// separators.
			selection = StringEx.replace( selection, ";", "," );
			selection = StringEx.replace( selection, ":", "," );
			selection = StringEx.replace( selection, " -", "-" );
			selection = StringEx.replace( selection, "- ", "-" );
			selection = StringEx.replace( selection, " ", "," );

			// Create a tokenizer using comma as the delimeter
			java.util.StringTokenizer st = new java.util.StringTokenizer( selection, "," );
			java.util.ArrayList list = new java.util.ArrayList();
			while ( st.hasMoreTokens() ) {
				String tmp;
				tmp = st.nextToken();
				int pos = tmp.indexOf("-");
				// Only a dash after the first character marks a range. A leading dash goes to the
				// single-number branch as a negative number.
				if( pos > 0 ) {
					try {
						String t1 = tmp.substring(0, pos);
						int start = Integer.parseInt(t1);
						int end = Integer.parseInt(tmp.substring(pos + 1));
						// Ranges are 1-based and inclusive: "2-4" adds indexes 1, 2 and 3. A start
						// below 1 becomes 1, and an end before the start collapses to the start
						// alone.
						if( start < 1 ) { start = 1;}
						if( end < start ) { end = start;}
						for( int i=start; i<=end; i++ ) {
							tmp = Integer.toString( i - 1 );
							// Duplicates are kept once, in the order first seen. Values are held
							// as strings until the array is built.
							if( !list.contains( tmp ) ) {
								list.add( tmp );
							}
						}
					}catch( NumberFormatException nfe ) {
						// Tokens that do not parse, such as "a-b", are skipped without error.
						continue;
					}
				}else{
					try {
						int x = Integer.parseInt( tmp );
						// A negative single number counts as item 1, giving index 0.
						if( x < 0 ) { x = 1;}
						tmp = Integer.toString( x - 1 );
						if( !list.contains( tmp ) ) {
							list.add( tmp );
						}
					}catch( NumberFormatException nfe ) {
						continue;
					}
				}
			}

			// convert objectset numbers to item indexes
			int[] arr = new int[list.size()];
			// For example, "1-3,5" ends up as {0, 1, 2, 4}.
			for( int i=0; i<list.size(); i++ ) {
				try {
					arr[i] = Integer.parseInt( (String)list.get(i) );
				}catch( NumberFormatException nfe ) {
					continue;
				}
			}
			return( arr );
		}
		// A null or empty selection gives null, not an empty array.
		return( null );
	}

	/**
	 * The <code>encode</code> method returns the string in a URL encoded form.
	 *
	 * @param sInput string to encode.
	 * @return encoded string.
	 */
	public static String encode(String sInput){

		if(sInput != null){
			StringBuffer sOutput = new StringBuffer();
			char ch;
			int check;
			int nLen = sInput.length();

			for (int i =0; i<nLen; i++){
				ch = sInput.charAt(i);
				// Only the listed characters are percent-encoded. Letters, digits and chars above
				// 0x7F pass through unchanged, and null gives "".
				switch(ch) {
					case ' ':		sOutput.append("%20"); break;
					case '"':		sOutput.append("%22"); break;
					case '#':		sOutput.append("%23"); break;
					case '%':		sOutput.append("%25"); break;
					case '&':		sOutput.append("%26"); break;
					case '\'':		sOutput.append("%27"); break;
					case '(':		sOutput.append("%28"); break;
					case ')':		sOutput.append("%29"); break;
					case ',':		sOutput.append("%2C"); break;
					case '.':		sOutput.append("%2E"); break;
					case '/':		sOutput.append("%2F"); break;
					case ':':		sOutput.append("%3A"); break;
					case ';':		sOutput.append("%3B"); break;
					case '<':		sOutput.append("%3C"); break;
					case '=':		sOutput.append("%3D"); break;
					case '>':		sOutput.append("%3E"); break;
					case '?':		sOutput.append("%3F"); break;
					case '@':		sOutput.append("%40"); break;
					case '[':		sOutput.append("%5B"); break;
					case '\\':		sOutput.append("%5C"); break;
					case ']':		sOutput.append("%5D"); break;
					case '^':		sOutput.append("%5E"); break;
					case '{':		sOutput.append("%7B"); break;
					case '|':		sOutput.append("%7C"); break;
					case '}':		sOutput.append("%7D"); break;
					default:
						// Characters up to 0x1E are dropped
						check = ch;
						if(check > 30){
							sOutput.append(ch);
						}
						break;
				}
			}
			return(sOutput.toString());
		}else{return("");}
	}

	/**
	 * The <code>escapeTick</code> method escapes single quotes in the string with a backslash.
	 *
	 * @param str string to parse.
  	 * @returns the filtered string.
	 */
	public static String escapeTick(String str){
		String retString = str;
		// str must not be null.
		int start = 0, index = retString.indexOf("'", start);
		while(index > -1){
			retString = retString.substring(0, index) + "\\\'" + retString.substring(index + 1);
			// Skips past the inserted backslash and the quote so the same quote is not found
			// again; "it's" becomes "it\'s".
			start = index + 2;
			index = retString.indexOf("'", start);
		}
		return(retString);
	}

	/**
	 * The <code>left</code> method returns the left-most set of characters for the string and size specified.
	 *
	 * @param str string to parse.
	 * @param nChars count of characters to extract.
  	 * @returns the extracted string.
	 */
	public static String left(String str, int nChars) {
        // Asking for more characters than exist returns the whole string; only a negative count
        // throws.
        if (nChars < 0) {
            throw new StringIndexOutOfBoundsException(nChars);
        }
        if (nChars > str.length()) {
			return str.substring(0);
		}else{
			return str.substring(0, nChars);
        }
	}

	/**
	 * The <code>makeUnicode</code> converts the list of strings to unicode.
	 *
	 * @param al list to process.
  	 * @returns the converted list.
	 */
	public static ArrayList makeUnicode(ArrayList al){
		// Converts the list in place and returns the same list. Every element must be a String or
		// null.
		if(al != null) {
			for(int i=0;i<al.size();i++){
				al.set(i, makeUnicode((String)al.get(i)));
			}
		}
		return(al);
	}

	/**
	 * The <code>makeUnicode</code> converts the String array to unicode.
	 *
	 * @param s array to process.
  	 * @returns the converted array.
	 */
	public static String[] makeUnicode(String[] s){
		// Converts the array in place and returns the same array.
		if(s != null) {
			for(int i=0;i<s.length;i++){
				s[i] = makeUnicode(s[i]);
			}
		}
		return(s);
	}

	/**
	 * The <code>makeUnicode</code> paired with <code>getBytes()</code> to convert a
	 * string to UTF8 format.
	 *
	 * @param in string to convert.
  	 * @returns the converted string.
	 */
	public static String makeUnicode(String in) {
		String ucs2 = "";
		if(in != null) {
			// Rebuilds bytes from the low 8 bits of each char, as getBytes does, and decodes them
			// as UTF-8. For example, "Ã©" (0xC3 0xA9) becomes "é". Null gives "".
			byte []utf8 = new byte[in.length()];
			for(int indx=0; indx<in.length(); indx++) {
                int test;
                test = (int)(in.charAt(indx));
				utf8[indx] = (byte)(test);
			}
			try {
				ucs2 = new String(utf8, "UTF-8");
			}
			catch (Exception e) { }
		}
		return(ucs2);
	}

	/**
	 * The <code>mid</code> method extracts the character set from the string using the offset.
	 *
	 * @param str string to parse.
	 * @param pos offset.
  	 * @returns the remaining portion of the string after the character offset.
	 */
	public static String mid(String str, int pos) {
        // A position past the end returns the whole string rather than an empty one; only a
        // negative position throws.
        if (pos < 0) {
            throw new StringIndexOutOfBoundsException(pos);
        }
        if (pos > str.length()) {
			return str.substring(0);
        }
        return str.substring(pos);
	}

	/**
	 * The <code>parseInt</code> method works the same as <code>Integer.parseInt()</code> except that it skips letters and symbols while building the value. 
	 * <br>
	 * Also, embedded minus signs will be preserved up to numeric value.
	 *
	 * @param s string to parse.
  	 * @returns the interger value of the string.
	 */
	public static int parseInt(String s){
		String ret = "";
		char ch;

		int len = s.length();
		
		boolean prevCharIsMinusSign = false;
		boolean usedAMinusSign = false;
		// "ab-12cd" gives -12. "--5" gives 5 because two dashes cancel, and "a-b5" gives 5 because
		// 'b' clears the pending minus. A string with no digits gives 0. s must not be null.
		for(int i = 0; i < len; i++){
			ch = s.charAt(i);
			// A dash after digits ends the number like any other symbol, so "12-3" gives 12. A digit
			// run beyond the int range throws NumberFormatException.
			if(ch == '-'){
				if(ret.length() > 0){
					break;
				}
				// A second dash in a row cancels the first
				if(prevCharIsMinusSign){
					prevCharIsMinusSign = false;
				}else{
					prevCharIsMinusSign = true;
				}
		
			}else{
				if((ch >= 48) && (ch <= 57)){
					if(prevCharIsMinusSign){
						ret += "-";
						usedAMinusSign = true;
					}
					ret += ch;
				}else if(ret.length() > 0) {
					// Stop at the first non-numeric char once at least one digit was picked up
					break;
				}
				// Clear the minus flag
				prevCharIsMinusSign = false;
			}
		}

		if(ret.length() > 0){
			return(Integer.parseInt(ret));
		}
		return(0);
    }

    /**
	 * The <code>parseOutString</code> method breakdown an string into an StringArray object.
	 *
	 * @param str string to parse.
	 * @param dlim token delimeter.
  	 * @returns a StringArray object with the parsed string once converted.
	 */
	public static StringArray parseOutString(String str, int dlim){

		StringArray parseData = new StringArray();
		// Every delimiter starts a new element, so "a,,b," gives "a", "", "b", "". A string
		// without the delimiter gives one element holding all of it.
		int startpos = 0, endpos = str.indexOf(dlim);
		
		if(endpos == -1) {
			parseData.add(str);
		}else{
			while(endpos != -1){
				parseData.add(str.substring(startpos, endpos));
				startpos = endpos + 1;
				endpos = str.indexOf(dlim, startpos);
			}
			parseData.add(str.substring(startpos));
		}
		return(parseData);
	}
		
	/**
	 * The <code>parseOutString</code> method checks an entry.
	 *
	 * @param str string to parse.
	 * @param dlim token delimeter.
	 * @param nExtractElement position of the element to extract.
	 * @returns the exactly element from the string .
	 */
	public static String parseOutString(String str, int dlim, int nExtractElement){
		// nExtractElement is zero-based: "a,b,c" with 1 gives "b". An index past the last element
		// gives "". A negative index also gives "", except when the string has no delimiter, in
		// which case the whole string is returned.
		int	startpos = 0,
			endpos = str.indexOf(dlim),
			nPos = 0;
		if(endpos == -1) {
			if(nExtractElement > 0) {return("");}
			return(str);
		}
		while(endpos != -1){
			// Check the position
			if(nPos == nExtractElement) {return(str.substring(startpos, endpos));}
			// Move to the nexr element
			startpos = endpos + 1;
			endpos = str.indexOf(dlim, startpos);
			nPos++;
		}
		// Extract the last element
		if(nPos == nExtractElement) {return(str.substring(startpos));}
		// Element not found
		return("");
	}
		
	/**
	 * The <code>parseOutString</code> method parses out a string.
	 *
	 * @param str string to parse.
	 * @param dlim token delimeter.
	 * @param nExtractElement position of the element to extract.
	 * @param bDeleteElement flag for deleting the element within the string (not used).
	 * @returns the exactly element from the string .
	 * @todo implement the delete parse.
	 */
	public static String parseOutString(String str, int dlim, int nExtractElement, boolean bDeleteElement){
		// Same extraction as the three-argument form; str is never changed.
		int	startpos = 0,
			endpos = str.indexOf(dlim),
			nPos = 0;
		if(endpos == -1) {
			if(nExtractElement > 0) {return("");}
			return(str);
		}
		while(endpos != -1){
			// Check the position
			if(nPos == nExtractElement) {return(str.substring(startpos, endpos));}
			// Move to the nexr element
			startpos = endpos + 1;
			endpos = str.indexOf(dlim, startpos);
			nPos++;
		}
		// Extract the last element
		if(nPos == nExtractElement) {return(str.substring(startpos));}
		// Element not found
		return("");
	}
		
	/**
	 *  The <code>quoteAppend</code> method duplicates single quotes in the source string and appends to the destination string.
	 * <br>
	 * This method does not allocate a new buffer, but appends to the one provided. If the source string has no single quotes, it
	 * performs an optimal append.
	 *
	 * @param orig the destination buffer.
	 * @param src source string.
	 */
	public static void quoteAppend(StringBuffer orig, String src) {

		// The result is always wrapped in single quotes, with embedded quotes doubled, so O'Neil
		// is appended as 'O''Neil'. src must not be null.
		int qp = src.indexOf("'");
		if (qp <0) {
				// NO quotes, just append the whole thing
				orig.append("'");
				orig.append(src);
				orig.append("'");
				return;
			}

		orig.append("'");   // single leading quote
		// so we have at least one quote now search and copy
		for (int j=0;j<src.length(); j++){
			char c = src.charAt(j);
			orig.append(c);
			if (c == '\'')
				// Append one more quote to duplicate it
				orig.append(c);
			}

		orig.append("'");   // single trailing quote

		return;
	}

	/**
	 * The <code>replace</code> method replaces the the unwanted text with the replacement string.
	 *
	 * @param original the original string to filter.
	 * @param unwantedText unwanted characters in the string.
	 * @param replacement string to replace the unwanted text.
	 * @returns the string with the unwanted text filtered out.
	 */
	public static String replace(String original, String unwantedText, String replacement) {
		StringBuffer buffer = new StringBuffer();
		// replacement must not be null, since its length is read before any check. An empty
		// replacement deletes each match.
		int difference = replacement.length() - unwantedText.length();
		int index = 0, oldIndex = 0;
		ArrayList fragments = new ArrayList();
		int count = 0;
		// optimize for small strings
		if (original.length() <= 512)
			return replaceSmallString(original, unwantedText, replacement);
		 // if original string has unwantedText's for replacing (lightweight comparison)
		if (original.indexOf(unwantedText) > -1) {
		   // The string is cut into the text between matches, each piece followed by the
		   // replacement, and the pieces are joined at the end. "x-y-z" with "-" to "+" collects
		   // "x", "+", "y", "+", "z".
		   do { // check for the end of original string or not
				oldIndex = index ; // save the old index
				index = original.indexOf(unwantedText, index) ; // find a new index
				if (index > oldIndex) {
					fragments.add( original.substring(oldIndex,index) );
					if (replacement != null && !replacement.equals(""))
						fragments.add ( replacement );
					count++;
				} else if (index == 0 || index == oldIndex) {
					// A match right at the start, or directly after the previous match, adds no
					// text piece, only the replacement.
					if (replacement != null && !replacement.equals(""))
						fragments.add ( replacement );
					count++;
				} else if (index == -1) {
					fragments.add( original.substring(oldIndex) );
				} else {
					Log.msg('e',  "StringEx:replace", "FORCE",
							"Unexpected condition: oldIndex: " + oldIndex +
							", index: " + index);
					return null;
				}
			   if (index > -1)
				   index += unwantedText.length() ; // move index on after match
			} while ( index > -1 );
// compose new string
			for (int i=0; i<fragments.size(); i++)
				buffer.append ((String) fragments.get(i));
			return buffer.toString(); 
		} else { // original string has no unwantedText
			return original ; // return original string
		}

	}

	/**
	 * The <code>replaceIgnoreCase</code> method replaces the unwanted text with the replacement string in a case-insensitive manner.
	 *
	 * @param sInput the original string to filter.
	 * @param find unwanted characters in the string.
	 * @param replace string to replace the unwanted text.
	 * @returns the string with the unwanted text filtered out.
	 */
	public static String replaceIgnoreCase(String sInput, String find, String replace) {
		if(sInput != null && find != null && replace != null)
        {
            int pos,
							start=0;

            // Returns sInput unchanged when find equals replace exactly, case included, or when
            // any argument is null.
            if(find.equals(replace))
            {
                return(sInput);
            }
            // Matching runs on upper-cased copies, rebuilt after each replacement, while the
            // replacement keeps its own case. "Cat cat" with "CAT" to "dog" gives "dog dog".
            String sUpperInput = sInput.toUpperCase();
            String sUpperFind = find.toUpperCase();
            pos = sUpperInput.indexOf(sUpperFind,start);
            while(pos >= 0)
            {
                sInput = sInput.substring(0,pos) + replace + sInput.substring(pos+find.length());
                sUpperInput = sInput.toUpperCase();
                // Searching resumes after the inserted text, so a replacement that contains find
                // is not replaced again: "a" to "aa" on "ab" gives "aab".
                start = pos+replace.length();
                pos = sUpperInput.indexOf(sUpperFind,start);
            }
            return(sInput);
        }else{
        	return(sInput);
        }
	}

	/**
	 * The <code>replaceSmallString</code> method replaces the unwanted text with the replacement string.
	 *
	 * @param sInput the original string to filter.
	 * @param find unwanted characters in the string.
	 * @param replace string to replace the unwanted text.
	 * @returns the string with the unwanted text filtered out.
	 */
	public static String replaceSmallString(String sInput, String find, String replace) {
		if(sInput != null && find != null && replace != null)
        {
            int pos,
							start=0;

            if(find.equals(replace))
            {
                return(sInput);
            }
            pos = sInput.indexOf(find,start);
            while(pos >= 0)
            {
                sInput = sInput.substring(0,pos) + replace + sInput.substring(pos+find.length());
                // Same resume rule as replaceIgnoreCase: inserted text is never searched again.
                start = pos+replace.length();
                pos = sInput.indexOf(find,start);
            }
            return(sInput);
		}else{
			return(sInput);
		}
	}

	/**
	 * The <code>reverseFind</code> method searches the original string for the last char in the search string.
	 *
	 * @param str the string to find the search character.
	 * @param ch the character to find.
	 * @returns the position within the string.
	 */
	public static int reverseFind(String str, int ch) {
		return(str.lastIndexOf(ch));
	}

	/**
	 * The <code>reverseFind</code> method searches the original string for the last sub string in the search string.
	 *
	 * @param str the string to find the search character.
	 * @param subStr the substring to find.
	 * @returns the position within the string.
	 */
	public static int reverseFind(String str, String subStr) {
		return(str.lastIndexOf(subStr));
	}

	/**
	 * The <code>right</code> method returns the right most set of characters from the string and char count
	 * specified.
	 *
	 * @param str the string to parse.
	 * @param nChars number of characters to read.
	 * @returns the extracted strings.
	 */
	public static String right(String str, int nChars) {
        if (nChars < 0) {
            throw new StringIndexOutOfBoundsException(nChars);
        }
        if (nChars > str.length()) {
			throw new StringIndexOutOfBoundsException(nChars); }
        return str.substring(str.length()-nChars);
	}

	/**
	 * The <code>stripBlanks</code> method removes leading and trailing blanks from a string.
	 * <br>
	 * If the string contains a series of blanks embedded in non-blank characters, the series is replaced with one blank.
	 *
	 * @param sInput original string to parse.
	 * @returns the string with the removed blanks.
	 */
	public static String stripBlanks(String sInput) {
		int nIdx, nIdxTo;
		int nCnt;
		// Only the space character counts as a blank; tabs and other whitespace are kept. Null
		// throws NullPointerException.
		char[] aCharFrom = new char[sInput.length()];
		char[] aCharTo = new char[aCharFrom.length];
		char cBefore;

		sInput.getChars(0, aCharFrom.length, aCharFrom, 0);

		// Handle trailing blanks
		for (nIdx = aCharFrom.length-1; nIdx >= 0 && aCharFrom[nIdx] == ' '; --nIdx) {
			// Trailing blanks are overwritten with 0, which the copy loop below treats as the end
			// of the text.
			aCharFrom[nIdx] = 0;
		}

		// Empty or all-blank input gives "".
		if (nIdx < 0) return("");

		// Handle leading blanks
		for (nCnt = 0, nIdx = 0; nIdx < aCharFrom.length && aCharFrom[nIdx] == ' '; ++nIdx, ++nCnt);

		// nCnt is the first non-blank position, which exists because the all-blank case returned
		// above.
		cBefore = aCharFrom[nCnt];
		nIdxTo = 0;
		aCharTo[nIdxTo++] = cBefore;

		for (nIdx = nCnt + 1; nIdx < aCharFrom.length && aCharFrom[nIdx] != 0;) {
			// Runs of blanks collapse to one: "  a   b  " gives "a b".
			if (!(cBefore==' ' && aCharFrom[nIdx]==' ')) {
				aCharTo[nIdxTo++] = aCharFrom[nIdx];
			}
			cBefore = aCharFrom[nIdx++];
		}

		// When nothing was removed, the original String object is returned.
		if (nIdxTo != aCharFrom.length) {
			sInput = String.copyValueOf(aCharTo, 0, nIdxTo);
		}
		return(sInput);
	}

	/**
	 * The <code>webNormalize</code> method converts certain strings to an HTML-tag equivalent, making it HTML compatible.
	 *
	 * @param sInput original string to parse.
	 * @returns the html-compatible string.
	 */
	public static String webNormalize(String sInput) {
		if(sInput != null) {
			return HtmlEncoder.encode(sInput);
		}
		else {
			return("");
		}
	}

	/**
	 * The <code>webUnNormalize</code> method converts certain Web strings, such as HTML-tags, to a human-readable form,
	 * making it debuggable.
	 *
	 * @param sInput original string to parse.
	 * @returns the provided string in a human-readable form.
	 */
	public static String webUnNormalize(String sInput) {
		if(sInput != null) {
			return HtmlEncoder.decode(sInput);
		}
		else {
			return("");
		}
	}

	/**
	 * The <code>getMluiStr</code> method returns a string at numbered offset within this MLUI sting.
	 *
	 * @param sInput original string to parse.
	 * @param nLangNum language number.
	 * @returns the MLUI string.
	 */
	public static String getMluiStr(String sInput, int nLangNum) {

		// Sections are separated by char 0x02 and numbered from 0. Writing that char as <02>,
		// "en<02>fr<02>de" with 1 gives "fr" and with 2 gives "de".
		char    MLUI_DELIM = '\002';
		int     nCnt;
		int     nFirstDelimPos,
				nDelimPos;
		int     nBeginPos;

		// If the string holds no delimiter, return the parameter.
		nDelimPos = sInput.indexOf(MLUI_DELIM);
		// A string without the delimiter is returned whole, whatever nLangNum is.
		if (nDelimPos < 0) return sInput;
        nFirstDelimPos = nDelimPos;
		nBeginPos = 0;
		nCnt = 0;

		// Walk forward to the requested language section.
		while (nCnt != nLangNum) {
            nCnt++;
            nBeginPos = nDelimPos+1;
            // Stop when the delimiter ends the string
            if (nBeginPos >= sInput.length()) {
                /* could not find the char */
                nBeginPos--;   //we added 1 above!
                break;
            }
            nDelimPos = sInput.indexOf(MLUI_DELIM, nBeginPos);
            if (nDelimPos < 0)
                nDelimPos = sInput.length();  /* could not find another char */
        }
		if (nCnt == nLangNum) {
			return(sInput.substring(nBeginPos, nDelimPos));
		}
		// A section number past the last one, or a negative one, falls back to section 0, so
		// "en<02>fr" with 5 gives "en".
		return(sInput.substring(0, nFirstDelimPos));
	}
}

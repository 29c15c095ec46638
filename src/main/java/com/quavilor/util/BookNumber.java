package com.quavilor.util;

public class BookNumber 
{
	/**
	 * 0 means no type; getTypeString returns null for it and for any value outside the four
	 * constants.
	 */
	int numtype = 0;	
	public static final int CONST_ISBN = 1;	
	public static final int CONST_OCLC = 2;
	public static final int CONST_ISSN = 3;
	public static final int CONST_LCCN = 4;

	private String originalNumber = "";	
	private String NormalizedNumber = "";

	public BookNumber()
	{
	}
	public BookNumber( String ONumb , String NNumb, int type )
	{
		originalNumber = ONumb;
		NormalizedNumber = NNumb;
		numtype = type;
	}
	public boolean isISBN()
	{
		return  ( numtype == CONST_ISBN );
	}
	public boolean isOCLC()
	{
		return  ( numtype == CONST_OCLC );
	}
	public boolean isISSN()
	{
		return  ( numtype == CONST_ISSN );
	}
	public boolean isLCCN()
	{
		return  ( numtype == CONST_LCCN );
	}
	public String getNormalizedNumber()
	{
		return  ( NormalizedNumber );
	}
	public String getTypeString()
	{
		String typeStr = null;
		if ( numtype == 0 )
			return ( null );
		switch ( numtype )
		{
		case CONST_ISBN:
			typeStr = "ISBN";
			break;
		case CONST_OCLC:
			typeStr = "OCLC";
			break;
		case CONST_ISSN:
			typeStr = "ISSN";
			break;
		case CONST_LCCN:
			typeStr = "LCCN";
			break;
		default: 
			break;
		}
		return ( typeStr );
	}
	/**
	 * This cleans originalNumber according to numtype. On an empty result the original is restored
	 * as the normalized number and false is returned. For an untyped or unknown numtype,
	 * NormalizedNumber is left unchanged and the result only reflects whether it is already
	 * non-empty.
	 */
	public boolean normalize()
	{
		switch ( numtype )
		{
		case CONST_ISBN:
			NormalizedNumber = clean_isbn( originalNumber );
			break;
		case CONST_OCLC:
			NormalizedNumber = clean_oclc( originalNumber );
			break;
		case CONST_ISSN:
			NormalizedNumber = clean_issn( originalNumber );
			break;
		case CONST_LCCN:
			NormalizedNumber = clean_lccn( originalNumber );
			break;
		default:
			break;
		}
		if ( NormalizedNumber == null || NormalizedNumber.length()<1 )
		{
			NormalizedNumber = originalNumber;
			return false;
		}
		return true;
	}
	/**
	 * Each test overwrites the one before, so the last match wins: ISSN beats LCCN, LCCN beats
	 * ISBN, ISBN beats OCLC. "12345678" passes both LCCN and ISSN and ends as ISSN. "0306406152"
	 * passes both OCLC and ISBN and ends as ISBN. If nothing matches, numtype and NormalizedNumber
	 * keep their earlier values, and the old numtype is returned.
	 */
	public int normalizeAny( String idstr )
	{		
		if ( is_clean_oclc( idstr ) ){
			numtype = CONST_OCLC;
			NormalizedNumber = clean_oclc( idstr );
		}
		
		if ( is_clean_isbn( idstr ) ){
			numtype = CONST_ISBN;
			NormalizedNumber = clean_isbn( idstr );
		}		
		
		if ( is_clean_lccn( idstr ) ){
			numtype = CONST_LCCN;
			NormalizedNumber = clean_lccn( idstr );
		}
		
		if ( is_clean_issn( idstr ) ){
			numtype = CONST_ISSN;
			NormalizedNumber = clean_issn( idstr );
		}
		
		return numtype;
	}	

	public String clean_isbn(String isbnstr) {
		// ----------------------------------------------------
		// Cleans an ISBN string and only allows numerals
		// Algorithm goes as follows
		// 1. Ignore leading pad spaces
		// 2. Remove embedded spaces and dashes
		//  - Stop at end of string
		//  - Stop at ':" or "$" or "." or "," or whitespace (including tab)
		// 3. Check remaining length and reject as necessary
		// Spec says string can be NN{,NNN}-N{,NNNNNN}-N{,NNNNN}-[NX]
		// Since half of the records don't conform to spec we might
		// as well just pull a string of numbers and take a guess on the 
		// length, which is what we do. Need X check digit support as well
		// ----------------------------------------------------

		int i;
		int ssize;
		StringBuffer result = new StringBuffer();
		String rtnstr = "";

		ssize = isbnstr.length();
		for(i=0; i<ssize && isbnstr.charAt(i) == ' '; i++);
		// Fewer than 9 characters after the leading spaces are rejected before scanning. A null
		// string throws NullPointerException at length().
		if(ssize < i+9)
			return(rtnstr);

		// rtnstr is recomputed after every character, so only the state at the stop character
		// counts. Exactly 10 non-dash characters are returned; anything shorter or longer gives
		// "". " 0-306-40615-2 x" returns "0306406152".
		while(i<ssize) 
		{
			if (isbnstr.charAt(i) == ' ' || 
				isbnstr.charAt(i) == ':' || 
				isbnstr.charAt(i) == '$' || 
				isbnstr.charAt(i) == '.' || 
				isbnstr.charAt( i ) == ',')
				break;
			if(isbnstr.charAt(i) != '-')
				result.append(isbnstr.charAt(i));
			if(result.length() != 10)
			{
				rtnstr = "";
			}
			else if(result.charAt(9) >= '0' && result.charAt(9) <= '9')
			{
				rtnstr = result.toString();	
			}
			else if(result.charAt(9) == 'X')
			{
				rtnstr = result.toString();	
			}
			else if(result.charAt(9) == 'x')
			{
				// The returned value carries an upper-case check character even when the input had
				// a lowercase x.
				result.setCharAt(9,'X');
				rtnstr = result.toString();	
			}
			else 
			{
					rtnstr = "";
			}
			i++;
		}

		return(rtnstr);
	}

	public String clean_lccn(String lccnstr) {
		// ----------------------------------------------------
		// Cleans an LCCN string and only allows numerals
		// Algorithm goes as follows
		// 1. Collect digits, counting dashes
		//  - Stop at end of string or at any other character
		// 2. Check remaining length and reject as necessary
		// ----------------------------------------------------

		int i = 0;
		int h = 0;
		int j = 0;
		int ssize = 0;
		String rtnstr = "";
		StringBuffer result = new StringBuffer();

		h = 0;
		ssize = lccnstr.length();
		i = 0;

		if(i<ssize && lccnstr.charAt(i) != ' ') {}
		
		if(ssize < i+2)
			return(rtnstr);

		// Digits are kept and dashes are only counted. Any other character, including a leading
		// space, ends the scan.
		for(j=i; j<ssize; j++)
		{
			if (lccnstr.charAt(j) >= '0' && lccnstr.charAt(j) <= '9') {
				result.append(lccnstr.charAt(j));

			} else 
				if (lccnstr.charAt(j) == '-') h++; 
			else break;
		}
		// Remove embedded Dash, but not more than 1 char
		if ((h > 0) || (result.length() == 8)) {
				// This is accepted only with exactly one dash and 3 to 9 digits, or with no dash
				// and exactly 8 digits. "85-12345" gives "8512345"; "1234567" gives "".
				if (h > 1) rtnstr = "";
				else
				// Max Len:9 Min Len:3
					if (result.length() < 3 || result.length() > 9) rtnstr = ""; else rtnstr = result.toString();
				}		 else 	rtnstr = "";
		return(rtnstr);
	}


	public String clean_oclc(String oclcstr) {
		// ----------------------------------------------------
		// Cleans an OCLC string and only allows numerals
		// Algorithm goes as follows
		// 1. Ignore leading pad spaces, dashes and duplicate zeros
		//    but where necessary keep around for the future
		// 2. Remove embedded spaces and dashes
		//  - Stop at end of string
		// 3. Check remaining length and reject as necessary
		// ----------------------------------------------------

		int i;
		int j;
		int ssize;
		StringBuffer result = new StringBuffer();
		String rtnstr = "";

		ssize = oclcstr.length();
		for(i=0; i<ssize &&
		 (oclcstr.charAt(i) == ' ' || 
		  oclcstr.charAt(i) == '-' || 
		  oclcstr.charAt(i) == '(' || 
		  oclcstr.charAt(i) == ')' || 
  (oclcstr.charAt(i) >= 'A'  && oclcstr.charAt(i) <= 'Z') || 
  (oclcstr.charAt(i) >= 'a'  && oclcstr.charAt(i) <= 'z'));	i++);
		if (i > 0) {
			String prefix=oclcstr.substring(0,i);
			int openPos = prefix.indexOf('(');
			int closePos = prefix.indexOf(')');
			// A parenthesised tag in the skipped prefix must contain "oc" or "OC".
			// "(OCoLC)00012345" passes and "(DLC)123" returns "". Mixed case such as "Oc" does not
			// count.
			if (openPos > -1 && closePos > openPos) {
				prefix = prefix.substring(openPos + 1,closePos);
				int oPosLower = prefix.indexOf("oc");
				int oPosUpper = prefix.indexOf("OC");
				if (oPosLower == -1 && oPosUpper == -1) {
					//-- Contains parentheses but not including 'oc' or 'OC'
					return rtnstr;
				}
			}
		}
		
		//Remove any occurence of text prefix or leading zeros
		j=i;
		// Leading zeros and dashes are dropped, so "(OCoLC)00012345" yields "12345" and an
		// all-zero number yields "".
		for(; i<ssize && (oclcstr.charAt(i) == '0' || oclcstr.charAt(i) == '-'); i++);
		
		// Dashes inside the number are skipped. A space, ':', '$', '.', ',' or a letter ends the
		// number; any other non-digit stops the scan at j.
		for(j=i; j<ssize; j++) {
			if (oclcstr.charAt(j) == ' ' || 
				oclcstr.charAt(j) == ':' || 
				oclcstr.charAt(j) == '$' ||
				oclcstr.charAt(j) == '.' ||
				oclcstr.charAt(j) == ','||
				( (oclcstr.charAt(j) >= 'A') && (oclcstr.charAt(j) <= 'Z') ) || 
				( (oclcstr.charAt(j) >= 'a') && (oclcstr.charAt(j) <= 'z') ) 
			) 	break;
			
			if (oclcstr.charAt(j) == '-') continue;
			if (oclcstr.charAt(j) >= '0' && oclcstr.charAt(j) <= '9') {
				result.append(oclcstr.charAt(j));
			} else {
				rtnstr = "";
				break;
			}
		}
		
		rtnstr = result.toString();	
		// verify no numbers lurking after bad stuff (illegal char)
		for (i=j;i<ssize;i++){
			if ( (oclcstr.charAt(i) != '-') &&
					( !((oclcstr.charAt(i) >= 'A') && (oclcstr.charAt(i) <= 'Z')) ) && 
					( !((oclcstr.charAt(i) >= 'a') && (oclcstr.charAt(i) <= 'z')) ) &&
					(oclcstr.charAt(i) != ' ' &&
					oclcstr.charAt(i) != ':' && 
					oclcstr.charAt(i) != '$' &&
					oclcstr.charAt(i) != '.' &&
					oclcstr.charAt(i) != ',')
			    ) 
    	   {
    	     rtnstr="";
    	     break;
    	   } 
    	}
		
		return(rtnstr);
	}

	public String clean_issn(String issnstr) {
		// ----------------------------------------------------
		// Cleans an ISSN string and only allows numerals
		// Algorithm goes as follows
		// 1. Ignore leading pad spaces
		// 2. Remove embedded spaces and dashes
		//  - Stop at end of string
		//  - Stop at ':" or "$" or "." or "," or whitespace (including tab)
		// 3. Check remaining length and reject as necessary
		// Spec says string must be 8 chars '-' can be included if it's 9
		// ----------------------------------------------------

		int i = 0;
		int j = 0;
		int ssize = 0;
		String rtnstr = "";
		StringBuffer result = new StringBuffer();

		ssize = issnstr.length();
		for(i=0; i<ssize && issnstr.charAt(i) == ' '; i++);
		// Leading spaces are skipped, and fewer than 7 remaining characters are rejected.
		if(ssize < i+7)
			return(rtnstr);

		for(j=i; i<ssize && issnstr.charAt(i) != ' ' && issnstr.charAt(i) != ':' && issnstr.charAt(i) != '$' && issnstr.charAt(i) != '.' && issnstr.charAt(i) != ','; i++) {
			if(issnstr.charAt(i) != '-')
				result.append(issnstr.charAt(i));
		}
		// There must be exactly 8 non-dash characters before the first stop character, and the
		// last must be a digit or X (a lowercase x is upper-cased). "0378-5955" returns
		// "03785955", without the dash.
		if(result.length() != 8) {
			rtnstr = "";
		} 
		else if ( result.charAt(result.length()-1) >= '0' && result.charAt(result.length()-1) <= '9') rtnstr = result.toString(); else
		if ( result.charAt(result.length()-1) == 'X' ) rtnstr = result.toString(); else
		if(result.charAt(result.length()-1) == 'x') {
			result.setCharAt(result.length()-1,'X');
			rtnstr = result.toString();
		} else rtnstr = "";

		if(rtnstr.length() > 0) result.insert(5, '-');
		return(rtnstr);
	}

	/**
	 * Returns true only when the matching cleaner returns a non-empty string; the cleaned value
	 * itself is discarded.
	 */
	public boolean is_clean_isbn(String source) {
		String copy = "";
		String result = "";

		copy = source;
		result = this.clean_isbn(copy);
		if(result == null || result.length() < 1) return(false);
		return(true);
	}

	public boolean is_clean_lccn(String source) {
		String copy = "";
		String result = "";

		copy = source;
		result = this.clean_lccn(copy);
		if(result == null || result.length() < 1) return(false);
		return(true);
	}

	public boolean is_clean_issn(String source) {
		String copy = "";
		String result = "";

		copy = source;
		result = this.clean_issn(copy);
		if(result == null || result.length() < 1) return(false);
		return(true);
	}

	public boolean is_clean_oclc(String source) {
		String copy = "";
		String result = "";

		copy = source;
		result = this.clean_oclc(copy);
		if(result == null || result.length() < 1) return(false);
		return(true);
	}

}

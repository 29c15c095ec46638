package com.quavilor.util;

import java.util.HashMap;
import java.util.Set;

public class HtmlEncoder {
	
	/**
	 * Indexed by char code 0..255: 5 becomes "&#005;", 13 "&#013;", 32-127 the char itself, 233
	 * "&#233;". Entries in htmlCodeAlt take precedence in lookup.
	 */
	private static final String[] htmlCode = new String [256];
	private static final HashMap htmlCodeAlt = new HashMap();
	
	// set the code encodings for 0-255
	static{
		for (int i = 0; i < 10; i++)
			htmlCode[i] = "&#00"+i+";";
		
		for (int i = 10; i < 32; i++)
			htmlCode[i] = "&#0"+i+";";
		
		for (int i = 32; i < 128; i++)
			htmlCode[i] = ""+(char)i;
		
		// Chars 4, 5 and 6 pass through unchanged, tab is dropped and newline becomes "<br />".
		htmlCodeAlt.put(String.valueOf((char)4), String.valueOf((char)4));
		htmlCodeAlt.put(String.valueOf((char)5), String.valueOf((char)5));
		htmlCodeAlt.put(String.valueOf((char)6), String.valueOf((char)6));
		htmlCodeAlt.put(String.valueOf((char)9), "");
		htmlCodeAlt.put(String.valueOf((char)10), "<br />");
		htmlCodeAlt.put(String.valueOf((char) 34), "&quot;");
		htmlCodeAlt.put(String.valueOf((char) 38), "&amp;");
		htmlCodeAlt.put(String.valueOf((char) 60), "&lt;");
		htmlCodeAlt.put(String.valueOf((char) 62), "&gt;");
		
		htmlCodeAlt.put(String.valueOf((char) 160), "&#160;"); //non-breaking space ord=160
		htmlCodeAlt.put(String.valueOf((char) 8480), "&#8480;"); //SM ord=8480
		htmlCodeAlt.put(String.valueOf((char) 8481), "&#8481;"); //TEL ord=8481
		htmlCodeAlt.put(String.valueOf((char) 8482), "&#8482;"); //TM ord=8482
		htmlCodeAlt.put(String.valueOf((char) 8471), "&#8471;"); //ord=8471
		
		for (int i = 128; i < 256; i++)
			htmlCode[i] = "&#" + i +";";
	}
	
	/**
	 * Static methods only; no instances.
	 */
	private HtmlEncoder()
	{}
	
	/**
	 * Checks to make sure that the encoded tag is valid
	 * @param encode
	 * @return -1 if not valid or an int of char code
	 */
	public static int isValidEncoding(final String encode)
	{
		// A null argument throws NullPointerException. Numeric forms return their value: "&#65;"
		// and "&#x41;" both give 65.
		if(encode.startsWith("&")&&encode.endsWith(";")&&encode.length()>2)
		{
			//valid, check to see if char or int
			if(encode.charAt(1)=='#')
			{
				switch (encode.charAt(2))
				{
					case 'x':
					case 'X':
						//hex, parse enclosed
						String hex = getCharCode(encode, 3);
						Integer integerValue;
						try {
							integerValue = Integer.valueOf(hex, 16);
							return  integerValue.intValue();
						} catch (Exception nfe) { return -1; }
					default:
						try{
							return Integer.parseInt(getCharCode(encode, 2));
						} catch (NumberFormatException nfe) { return -1; }
				}
			}
			else //check lookups
				return scanHtmlCodes(encode);
		}
		else
			return scanHtmlCodes(encode);
	} //isValidEncoding()
	
	/**
	 * subString gets char code
	 **/
	private static String getCharCode(final String encode, final int start)
	{
		String ch = "";
		if (encode.length() > start)
			return encode.substring(start, encode.length()-1);
		// "-1" parses to the -1 that callers treat as invalid.
		return "-1";
	}
	
	final static public String decode(final String string)
	{
	    final int n = string.length();
	    final StringBuffer buffer = new StringBuffer();
	    for (int i = 0; i < n; i++)
	    {
	    	char character = string.charAt(i);
	    	try{
	    		switch(character){
			    	case '&':
			    		String encoding = findAmpEncoding(string, i);
			    		// Returns the index of the last consumed char, and the loop's i++ moves
			    		// past it: "&amp;x" at 0 returns 4.
			    		i = decodeEncoding(encoding, buffer, character, i);
			    		break;
			    	case '<':
			    		// A tag such as "<br />" that maps back through htmlCodeAlt decodes to its
			    		// char, here a newline; other tags are copied as they are.
			    		String encChain = findTagEncoding(string, i);
			    		i = decodeEncoding(encChain, buffer, character, i);
			    		break;
			    	//look here if there are any other encoded scheme ie %
			    	default:
			    		buffer.append(character);
			    		break;
			    }
		    }
	    	catch(ArrayIndexOutOfBoundsException aioobe)
		    {
		    	buffer.append(character);
		    }
	    }
	    
	    return buffer.toString();	
	} //decode()
	final static public String encode(final String string) {
	    final int n = string.length();
	    final StringBuffer buffer = new StringBuffer();
	    for (int i = 0; i < n; i++)
	    {
	    	char character = string.charAt(i);
	        try
	        {
	        	//check for characters that are illegal in XML
			    if ((character < 0x20 && character != '\n' && character != '\t' && character != '\r' && character != 0x4 && character != 0x5 && character != 0x6) ||
			    	// a surrogate is illegal only outside a high-low pair
			    	(Character.isHighSurrogate(character) && !(i + 1 < n && Character.isLowSurrogate(string.charAt(i + 1)))) ||
			    	(Character.isLowSurrogate(character) && !(i > 0 && Character.isHighSurrogate(string.charAt(i - 1)))) ||
			    	character == 0xFFFE || character == 0xFFFF ||
			    	character > 0x10FFFF)
	        	{
	        		//illegal, do not encode or append to buffer
	            	Log.msg('d', "HtmlEncoder:encode()", "FORCE", "ILLEGAL XML Character to be encoded");
	            	continue;
	            }
	            	
	        	switch(character)
	        	{
	        		case '&':
	        			// An '&' that already starts a valid entity is copied as is, so "&amp;" is
	        			// not encoded twice; a lone '&' becomes "&amp;".
	        			i = decodeAmp(string, buffer, character, i);
	        			break;
	        		default:
	                	buffer.append(lookup(character));
	                	break;
	            }
	        }
	        catch(ArrayIndexOutOfBoundsException aioobe)
	        {
	        	Log.msg('d', "HtmlEncoder:encode()", "FORCE", 
	        		"Character not in encoding set.  Appending original character");
	        	// Chars above 255 that htmlCodeAlt lacks overflow htmlCode in lookup and land
	        	// here, so they are appended unencoded.
	        	buffer.append(character);
	        }
	    }
	    return buffer.toString();
	} //encode()
	
	public static void main(String[] args) {
		String e = "A &#x391; & > < &amp; &#008; \n &#x2B;";
		System.out.println(e);
		e = encode(e);
		System.out.println(e);
		e=decode(e);
		System.out.println(e);
	} //main()
	
	private static int decodeAmp(final String s, final StringBuffer buffer, final char character, final int i)
	{
		String encode = findAmpEncoding(s, i);
		if(!encode.equals("") && isValidEncoding(encode)!=-1)
		{
			buffer.append(encode);//looks valid, so keep the existing encoding and continue
			// Returns the index of the entity's ';' so the caller's loop resumes after it.
			return i+encode.length()-1;
		}
		else
		{
			buffer.append(lookup(character));
			return i;
		}
	}
	
	private static int decodeEncoding(String encoding, StringBuffer buffer, char character, int i)
	{
		if(!encoding.equals(""))
		{
			int code = isValidEncoding(encoding);
			if (code != -1)
			{
				buffer.append((char) code);
				return i+encoding.length()-1;
			}
			buffer.append(character);
		}
		else
			buffer.append(character);
		return i;
	}
	
	/**
	 * finds encoded chars
	 * String s--- String to search through
	 * int i --- index to start at
	 */
	private static String findAmpEncoding(final String s, final int i)
	{
		// An entity, '&' through ';', is matched only if it is at most 8 chars long: "&#x391;" (7)
		// is found, "&#x1F600;" (9) is not.
		int len = 8;//longest possible encoding
		//if too close to the end, shorten to avoid StringIndexOutOfBounds
		if(s.length()<len+i)
			len = s.length()-i;
		for (int j = 1; j < len; j++)
    	{
			if(s.charAt(j+i)==';')
				return s.substring(i, i+j+1);
    	}
		return "";
	}
	
	private static String findTagEncoding(String s, int i)
	{
		// Looks for '>' within the next 9 chars; an entity met on the way is replaced by its char
		// and the scan starts over.
		for (int j = 1; j < 10; j++)
    	{
			if(j+i<s.length())
			{
				if(s.charAt(j+i)=='&')
				{
					String encoding = findAmpEncoding(s, j+i);
					int code = isValidEncoding(encoding);
					if(code !=-1)
					{
						s = s.substring(0, j+i)+((char)code)+s.substring(j+i+encoding.length());
						j = 1;
					}
				}
				else if(s.charAt(j+i)=='>')
					return s.substring(i, i+j+1);
       		}
			else
				break;
		}
		return "";
	}
	
	private static String lookup(final char c)
	{
	    final String x = String.valueOf(c);
	    String converted = "";
	    if(htmlCodeAlt.containsKey(x))
	    {	
	    	converted = (String)htmlCodeAlt.get(x);
	    }
	    else
	    {	
	    	// Chars above 255 index past htmlCode and throw ArrayIndexOutOfBoundsException, which
	    	// encode catches.
	    	converted = htmlCode[c];
	    }
	    return converted;
	} //lookup()
	
	private static int scanHtmlCodes(String encode)
	{
		// Reverse lookup, alternate encodings first, then htmlCode. Because htmlCode holds
		// printable ASCII as itself, a one-char string such as "a" also counts as valid and
		// returns 97.
		Set set = htmlCodeAlt.keySet();
		Object [] o = set.toArray();
		String key = "";
		for (int i=0;i<o.length;i++) 
		{
			key = (String)htmlCodeAlt.get(o[i]);
			if(key.equals(encode))
				return ((String)o[i]).charAt(0);
		}
		for (int i=0; i<htmlCode.length; i++)
		{
			if(htmlCode[i].equals(encode))
				return i;
		}
		return -1;
	}
}

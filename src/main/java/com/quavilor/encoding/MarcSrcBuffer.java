package com.quavilor.encoding;

import com.quavilor.adapter.jdynix.util.GraphicSetManager;
import com.quavilor.util.DBConnection;

/**
 * Reads MARC octets one character at a time, tracking designated sets G0-G3 and the sets invoked
 * into the low (LO) and high (HI) halves.
 */
public final class MarcSrcBuffer {
	private MarcInfo marcInfo = null;
	
	private int G0 = 0;
	private int G1 = 0;
	private int G2 = 0;
	private int G3 = 0;
	private int HI = 0;
	private int LO = 0;

	private int mLen = 0;
	private int mPos = 0;
	private byte marc[] = null;
	
	DBConnection m_AdmDB = null;	/**< DB connection to appropriate admdb */
	String m_MarcString = "";	/**< MARC string for the character conversion */
	StringBuffer m_Ucs2String = null;	/**< UCS-2 string for the product of the conversion */
	GraphicSetManager m_grSetmanager = null;	/**< the graphic set data */
	int m_reference = 0;	/**< output variable that is the MARC reference offset where an error occurred */
	
	/**
	 * Sets up the buffer over the given MARC data with the initial graphic sets.
	 */	
	public MarcSrcBuffer(MarcInfo mrcInfo, int g0, int g1, int g2, int g3, byte[] data) {
		
		marcInfo	= mrcInfo;
		marc		= data;
		mLen 		= data.length;
		mPos 		= 0;

		G0 	= g0;
		G1	= g1;
		G2 	= g2;
		G3	= g3;
		LO = G0;
		HI = G1;
	}
	
	/**
	 * Returns the next MARC character; an escaped "<U+XXXX>" sequence is
	 * returned as its code value.
	 */
	public int get() {
		int mqVal = getMq();
		int uqVal = marcInfo.mqToUq(mqVal);
		if (uqVal != '<')
			return mqVal;

		// Snapshot every cursor and set value so an incomplete "<U+XXXX>" can be undone and the
		// '<' returned alone.
		int original_mPos = mPos;
		
		int original_LO	= LO;
		int original_HI	= HI;
		
		int original_G0	= G0;
		int original_G1	= G1;
		int original_G2	= G2;
		int original_G3	= G3;
		
		int lqVal = getUq();
		int pqVal = getUq();
		
		boolean ok = ((lqVal == 'U') && (pqVal == '+'));
		
		int k = 1;
		int dq = 0;
		int code = 0;
		
		// Exactly four uppercase hex digits are accepted; "<U+00E9>" gives code 0xE9, and a
		// lowercase digit stops the match.
		while ((ok) && (k <= 4)) {
			
			dq = getUq();
			
			if ((dq >= '0') && (dq <= '9')) {
				code = ((code << 4) | (dq - '0'));
			}
			else if ((dq >= 'A') && (dq <= 'F')) {
				code = ((code << 4) | ((dq - 'A') + 10));
			}
			else {
				ok = false;
				break;
			}

			k++;
		}
		
		int eq = getUq();
		ok = (ok && (eq == '>'));
		
		if (ok)
			mqVal = code;
		else {
			mPos = original_mPos;
			
			LO	= original_LO;
			HI	= original_HI;
			
			G0 	= original_G0;
			G1	= original_G1;
			G2 	= original_G2;
			G3	= original_G3;
		}
		
		return mqVal;
	}

	/**
	 * Gets reference where bad translation was found.
	 * @return The reference, or -1 if the translation was done completely without error
	 */
	public int getReference() {
		if (m_reference < m_MarcString.length() )
			return m_reference;
		else
			return -1;
	}
	
	private int getMq() {

		/*
		 * Get first octet, processing any escape sequences before it
		 */
		int octet = 0;
		while (true) 
		{
		  // Running out of data returns 0, the same value a terminator gives.
		  if (mPos >= mLen)
		  	return 0;

		  octet = (marc[mPos++] & 0xFF);	
		  
		  if (octet >= ' ')
		  	 break;

		  if ((octet == '\017') && (marcInfo.isUniMARC == true))
		  { 
		  	LO = G0;
			continue;
		  }

		  if ((octet == '\016') && (marcInfo.isUniMARC == true))
		  { 
		  	LO = G1;
			continue;
		  }
			
		  // A control octet other than ESC, or ESC as the last byte, is returned as a character.
		  if ((octet != '\033') || (mPos >= mLen))
		  	break;
		  		
		  int c = marc[mPos++];
			
		  if (marcInfo.isUsMarc == true)
		  {
		  	if ((c == 's') || (c == 'b') || (c == 'g') || (c == 'p'))
		  	{
		  		LO = (c == 's') ? 'B' : c;
		  	}
		  	else
		  	{
				if (mPos >= mLen)
				{
					// Truncated or unknown escape: step back so the byte after ESC is read as
					// data, and return ESC itself.
					mPos--;
					break;
				}
		  		
		  		if ((c == '(') || (c == ','))
		  		{
		  			LO = marc[mPos++];
		  		}
		  		else if ((c == ')') || (c == '-'))
		  		{
		  			HI = marc[mPos++];
		  		}
				else if (c == '$')
				{
					if (mPos >= mLen)
					{
						mPos--;
						break;
					}
					
					byte fByte = marc[mPos++];
					
					if ((fByte == ',') && (mPos < mLen))
						LO = marc[mPos++];
					else if (((fByte == ')') || (fByte == '-')) && (mPos < mLen))
						HI = marc[mPos++];
					else 
						LO = fByte;
				}
				else
				{
					mPos--;
					break;
				}
			}
		  }
		  else if (marcInfo.isUniMARC == true)
		  {
			if (c == '~')
			{ 
				HI = G1; 
			}
			else if (c == 'n')
			{ 
				LO = G2; 
			}
			else if (c == '}')
			{ 
				HI = G2; 
			}
			else if (c == 'o')
			{ 
				LO = G3; 
			}
			else if (c == '|')
			{ 
				HI = G3; 
			}
			else if (mPos >= mLen)
			{
				// Truncated escape: step back so the byte after ESC is read as data, and return
				// ESC itself.
				mPos--;
				break;
			}
		  	else if ((c == '(') || (c == ','))
		  	{
		  		G0 = marc[mPos++];
		  	}
		  	else if ((c == ')') || (c == '-'))
		  	{
		  		G1 = marc[mPos++];
		  	}
		  	else if ((c == '*') || (c == '.'))
		  	{
		  		G2 = marc[mPos++];
		  	}
		  	else if ((c == '+') || (c == '/'))
		  	{
		  		G3 = marc[mPos++];
		  	}
		  	else if (c == '$')
		  	{
		  		c = marc[mPos++];

		  		if ((mPos >= mLen) && ((c == ',') || (c == ')') || (c == '-') || (c == '*') || (c == '.') || (c == '+') || (c == '/')))
		  		{
		  			// truncated after the intermediate, as above
		  			mPos -= 2;
		  			break;
		  		}
		  		if (c == ',')
		  			G0 = marc[mPos++];
				else if ((c == ')') || (c == '-'))
					G1 = marc[mPos++];
				else if ((c == '*') || (c == '.'))
					G2 = marc[mPos++];
				else if ((c == '+') || (c == '/'))
					G3 = marc[mPos++];
			  	else
			  	{
			  		G0 = c;
			  	}
		  	}
		  	else
		  	{
			  	mPos--;
			  	break;
		  	}
		  }
		  else
			throw new Error("unknown marc format");

		  // Set identifiers are kept to 7 bits so they fit the top byte of the packed result.
		  LO &= 0x7F;
		  HI &= 0x7F;
		  G0 &= 0x7F;
		  G1 &= 0x7F;
		  G2 &= 0x7F;
		  G3 &= 0x7F;
		}
			
		int rc = 0;  // return code
		
		// graphic set; the C1 controls 0x80..0x9F (0x88/0x89 mark non-sort text) go under the
		// pseudo set 0x7F
		int gs = ((octet < 128) ? (LO) : (octet < 0xA0) ? 0x7F : (HI));
		
		int b7 = (octet & 127); // 7-bit octet 

		// Packs the set into bits 24-31 over the 7-bit value; set 'B' (0x42) with 'a' gives
		// 0x42000061.
		if (gs != '1') { // non-extended chars
			rc = ((gs << 24) | b7);
		}
		else 
		{ // handle double byte here
			// In set '1', spaces, controls and DEL stay single bytes, tagged with set value 0x20.
			if ((octet <= ' ') || (octet == 127))
				rc = (0x20000000 | b7);
			else
			{
				// Three-byte characters need two more octets; without them 0 is returned, as at
				// end of data.
				if (mPos + 2 > mLen)
				 	return(0);
				  	
				int hi = (octet & 127);
				int md = (marc[mPos++] & 127);
				int lo = (marc[mPos++] & 127);
				  	
				// Octets 0x21 0x30 0x21 in set '1' give 0x31213021.
				rc = ((gs << 24) | (b7 << 16) | (md << 8) | lo);
					
			}
		}
	
		return rc;
	}

	private int getUq()
	{
		int mqVal = getMq();
		int uqVal = marcInfo.mqToUq(mqVal);
		
		return uqVal;
	}
}

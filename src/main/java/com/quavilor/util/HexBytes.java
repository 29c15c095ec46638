package com.quavilor.util;

/** Simple hex conversion class for byte arrays and strings.
 */
public class HexBytes 
{

	/**
	 * Convert a number of bytes to a HEX string.
	 * @param input the byte array
	 * @param nLen no of bytes to convert
	 * @param bSpaces TRUE to separate data with spaces
	 * @return a hex string in form: '0xFF', or '0xFF FF'
	 */
    public static String BytesToHex( byte [] input, int nLen, boolean bSpaces )
    {
    	// nLen must lie between 1 and input.length; zero returns null rather than "0x", and a
    	// larger value runs off the array.
    	if (input==null || nLen==0)
    		return null;

        // Room for "0x", two digits per byte, and nLen-1 spaces when separated: nLen=2 gives 6
        // chars "0xFF00" or 7 chars "0xFF 00".
        char [] data = new char[ bSpaces ? 3*(nLen+1)-2 : 2*(nLen+1) ];
        
        int dp = 0;
        data[dp++] = '0';  data[dp++] = 'x';
        
        for (int k=0; k<nLen; k++)
        {
            if (bSpaces && k>0)
                data[dp++] = ' ';  
            
            // get the next byte, strip sign extension from java byte
            int unit = input[k] & 0xFF;
            
            // get the digits
            char hi = (char) NumToHexDigit( unit / 16 );
            // 0xAB is 171: 171/16 = 10 gives 'A', 171%16 = 11 gives 'B'.
            char lo = (char) NumToHexDigit( unit % 16 );
            
            data[dp++] = hi;
            data[dp++] = lo;
        }
        
        String output = new String(data);
        return output;
    } //BytesToHex()
    
	
	/**
	 * Convert a HEX string (digits optionally separated by whitespace) to bytes.
	 * Whitespace and control characters are skipped.
	 * @param input a hex string in any of the forms, or any combo:
	 * 'FF 00 00 FF 00 00 00 00', or '00 00 00', or '00000000'
	 * @return a byte array
	 */
    public static byte [] HexToBytes( String input )
    {
        if (input==null)
            return null;
        
        char [] data = input.toCharArray();
        
        int [] digits = new int[ data.length * 2];
        int count = 0;
        
        for (int k=0; k<data.length; k++)
        {
            char c = data[k];
            if (c <= ' ')
                continue; // whitespace and control characters are skipped
            
            // The "0x" prefix written by BytesToHex is not accepted here: 'x' maps to -1 and
            // raises the Error.
            int value = HexDigitToNum( (int)c );
            // Bad input throws java.lang.Error, which a catch of Exception does not intercept.
            if (value < 0)
                throw new Error("HexBytes.HexToBytes: not a hex digit");
            
            digits[count++] = value;
        }
        
        // should be even number of hex digits
        if ((count % 2) != 0)
            throw new Error("HexBytes.HexToBytes: odd number of hex digits");

        byte [] output = new byte[ count / 2 ];
        int dp = 0;
        for (int k=0; k<output.length; k++)
        {
            int hi = digits[dp++];
            int lo = digits[dp++];
            // "FF" gives 15*16+15 = 255, stored as byte -1.
            int unit = hi * 16 + lo;
            output[k] = (byte) unit;
        }
        
        return output;
    } //HexToBytes()

    //---------------------------------------------------------------
    // local utility functions
    //---------------------------------------------------------------
    private static int HexDigitToNum( int c )
    {
        int num = -1;
        switch (c)
        {
          case 'a': case 'A': num = 10;  break;
          case 'b': case 'B': num = 11;  break;
          case 'c': case 'C': num = 12;  break;
          case 'd': case 'D': num = 13;  break;
          case 'e': case 'E': num = 14;  break;
          case 'f': case 'F': num = 15;  break;
          case '0': num = 0;   break;
          case '1': num = 1;   break;
          case '2': num = 2;   break;
          case '3': num = 3;   break;
          case '4': num = 4;   break;
          case '5': num = 5;   break;
          case '6': num = 6;   break;
          case '7': num = 7;   break;
          case '8': num = 8;   break;
          case '9': num = 9;   break;
          default:  num = -1;  break;
        }
        return num;
    } //HexDigitToNum()
    
    private static int NumToHexDigit( int n )
    {
        // 'X' marks a value outside 0..15; BytesToHex only ever passes 0..15.
        int d = 'X';
        switch (n)
        {
          case 10: d = 'A';  break;
          case 11: d = 'B';  break;
          case 12: d = 'C';  break;
          case 13: d = 'D';  break;
          case 14: d = 'E';  break;
          case 15: d = 'F';  break;
          case 0:  d = '0';  break;
          case 1:  d = '1';  break;
          case 2:  d = '2';  break;
          case 3:  d = '3';  break;
          case 4:  d = '4';  break;
          case 5:  d = '5';  break;
          case 6:  d = '6';  break;
          case 7:  d = '7';  break;
          case 8:  d = '8';  break;
          case 9:  d = '9';  break;
          default: d = 'X';  break;
        }
        return d;
    } //NumToHexDigit()
    
} //class HexBytes

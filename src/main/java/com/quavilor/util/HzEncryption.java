/*
 * Reversibly scrambles a short ASCII password into a fixed 30-byte block keyed by two seed
 * strings, and restores it. EncryptHzPwd and DecryptHzPwd both hand their data to DoHzEncryption.
 * It pads the text, builds an 81-byte rolling key from the seeds and XORs the block with 30
 * successive shifted versions of that key. The memset, memcpy, strlen and strcat helpers treat
 * byte arrays as zero-terminated strings, so a zero byte marks the end of both text and key.
 * Decrypting needs the same two seeds that were used to encrypt.
 */
package com.quavilor.util;

import java.io.UnsupportedEncodingException;

// =============================================================================================
// Methods used to encrypt/decrypt Hz passwords.
// =============================================================================================
public class HzEncryption {
  /**
   * Length of every encrypted block; the working buffers get one extra byte beyond it.
   */
  static private final int MAX_ENCRYPTED = 30;
  /**
   * Length the rolling key is filled to before the rounds start.
   */
  static private final int MAX_ROLLING_KEY = 81;

  /**
   * The text comes back up to the first zero byte of the restored block.
   */
  static public String DecryptHzPwd(byte[] bytes, String seed1, String seed2)
  {
	  StringBuffer stringBuf = new StringBuffer();
	  DoHzEncryption(false, bytes, stringBuf, seed1, seed2);
	  return stringBuf.toString();
  }
	
  static public byte[] EncryptHzPwd(String string, String seed1, String seed2)
  {
	  byte[] bytes = new byte[MAX_ENCRYPTED];
	  // DoHzEncryption writes the encrypted block into bytes in place.
	  DoHzEncryption(true, bytes, new StringBuffer(string), seed1, seed2);
	  return bytes;
  }
  
  //-------------------------------------------------------------------------
  //  Function: unsignedByteToInt()
  //-------------------------------------------------------------------------
  static public int unsignedByteToInt( byte value ){
    // Masking with 255 reads the byte as unsigned, e.g. (byte)-1 gives 255.
    return (int) value & 255;
  }
  
  //-------------------------------------------------------------------------
  //  Function: byteToHex()
  //-------------------------------------------------------------------------
  static public String byteToHex(byte b) {
  	
	// Returns hex String representation of byte b
	int i = unsignedByteToInt(b);
  	// No zero padding: 10 gives "a" and 171 gives "ab".
  	String sret = Integer.toHexString( i );
	return sret;
  }  	
	
  //-------------------------------------------------------------------------
  //  Function: memset()
  //-------------------------------------------------------------------------
  static private void memset( byte[] src, byte val, int len ){
  	for (int x=0; x < len; x++)
  	  src[x] = val;
  }  	
  
  //-------------------------------------------------------------------------
  //  Function: memcpy()
  //-------------------------------------------------------------------------
  static private void memcpy( byte[] dst, byte[] src, 
  	  int dstIdx, int srcIdx, int len ){
    for (int x=0; x < len; x++)
    {
      // No bounds checks are made, so a range past either array throws
      // ArrayIndexOutOfBoundsException.
      dst[dstIdx+x] = src[srcIdx+x];
    } 
  }  	
  
  //-------------------------------------------------------------------------
  //  Function: strlen()
  //-------------------------------------------------------------------------
  static private int strlen( byte[] src ){
  	// Returns the index of the first zero byte, or the whole length if there is none.
  	for (int x=0; x < src.length; x++){
      if( src[x] == 0 ){
        return x;
      }
    }
    // no zero in src
    return src.length;
  }
  
  //-------------------------------------------------------------------------
  //  Function:  strcat()
  //-------------------------------------------------------------------------
  static private void strcat( byte[] dest, byte[] src ) {
    // concatenate src to end of dest
  	
    memcpy( dest, src, strlen(dest), 0, strlen(src) ); 
    // Re-terminates after the appended bytes, so dest needs room for this extra zero.
    dest[ strlen(dest) ] = 0;			
  }
  
  //-------------------------------------------------------------------------
  //  Function: strcat()
  //-------------------------------------------------------------------------
  static private void strcat( byte[] dest, String src ) 
  							throws UnsupportedEncodingException {
    // concatenate src to end of dest
  	byte[] byteSrc = getBytes(src);
    memcpy( dest, byteSrc, strlen(dest), 0, strlen(byteSrc) ); 
    dest[ strlen(byteSrc) ] = 0;			
  }  
  
  //-------------------------------------------------------------------------
  //  Function: strncat()
  //-------------------------------------------------------------------------
  static private void strncat( byte[] dest, byte[] src, int length ) { 
    // concatenate src to dest up to length bytes of src

    if (strlen(src) < length) 
      length = strlen(src);
      
    // Clears everything after the current text so the copied bytes stay zero-terminated.
    for (int x=strlen(dest); x < dest.length; x++) 
      dest[x] = 0;
    
    memcpy( dest, src, strlen(dest), 0, length );  
                    
  }
  
  //-------------------------------------------------------------------------
  //  Function: getBytes()
  //-------------------------------------------------------------------------
   static private byte[] getBytes (String str) 
   						throws UnsupportedEncodingException {
   	int len = str.length();
   	byte[] ret = new byte[len];
   	memset( ret, (byte) 0, len );
    // Replaces the array built above; US-ASCII gives one byte per character and '?' for characters
    // outside ASCII.
    ret = str.getBytes("US-ASCII");
	return ret;
   }

  //-------------------------------------------------------------------------
  //  Function: DoHzEncryption()
  //-------------------------------------------------------------------------
  static public void DoHzEncryption( 
  	boolean bEncrypt, byte[] bytes, StringBuffer stringBuf, 
  				String seed1, String seed2)
  {
	try {	
	  byte[] inValue = null;
	  byte[] rtnValue = new byte[MAX_ENCRYPTED + 1];
	  byte[] rollKey = new byte[MAX_ROLLING_KEY + 1];
	  byte[] tempEnc = new byte[MAX_ENCRYPTED + 1];
	  byte[] rtnStr;
	  byte[] seed1Bytes;
	  byte[] seed2Bytes;
	  byte[] rollStr;
	  byte ch;
	  int size;
    
	  // zero rollkey and working encrypted buffer
	  memset( rollKey, (byte)0, rollKey.length );
	  memset( tempEnc, (byte)0, tempEnc.length );
	  
	  if( bEncrypt ){
		inValue = getBytes(stringBuf.toString());
		// stuff input into encrypted buffer
		memcpy( rtnValue, inValue, 0, 0, strlen(inValue) );
		
		// stuff filler data after value
		// add one to allow for null termination
		int j = strlen(inValue) + 1;
		// Each byte after the zero terminator is derived from the byte j places earlier. For "ab"
		// (j = 3), byte 3 = (97*37+1)%256 = 6, byte 4 = (98*37+1)%256 = 43, and byte 5 = (0*37+1)
		// = 1.
		for ( int i = j; i < MAX_ENCRYPTED; i++ ){
		  rtnValue[i] = (byte)((rtnValue[i - j] * 37 + 1) % 256);
		}
	  }
	  else{
	  	// With a 30-byte input, rtnValue[30] stays zero, so the strlen calls below stop inside the
	  	// block.
	  	inValue = bytes;
	  	memcpy( rtnValue, bytes, 0, 0, bytes.length );
	  }
  
	  // build rollstring from concatenation of seeds
	  seed1Bytes = getBytes(seed1);
	  seed2Bytes = getBytes(seed2);
	  // concatenate seed1 & seed2
	  size = seed1Bytes.length + seed2Bytes.length + 2;
      // The roll string is seed1, then 0xAA, then seed2, then 0x55; size counts the two separator
      // bytes.
      rollStr = new byte[size + 1];                                        
      memset( rollStr, (byte)0, size+1 );
        
      strcat( rollStr, seed1Bytes );
      rollStr[ strlen(rollStr) ] = (byte)0xAA;                              
      strcat( rollStr, seed2Bytes );
      rollStr[ strlen(rollStr) ] = (byte)0x55;                                      
      // expand to full size
      while( strlen(rollKey) + size < MAX_ROLLING_KEY )   
        strcat( rollKey,  rollStr );         
      // note to fill up to max_rollingkey bytes..
      size = MAX_ROLLING_KEY - strlen( rollKey );
      // With two 3-byte seeds, size is 8. The loop appends ten copies to reach 80 bytes, and one
      // more byte then brings the key to 81.
      if( size > 0 )
	  	strncat( rollKey, rollStr, size );
  
	  // do the actual encryption
	  // encrypt by running through to random rolling key
	  size = strlen(rollKey);
	  // Each of the 30 rounds XORs the block with the key's first 30 bytes and then shifts the
	  // key. The key sequence depends only on the seeds, and XOR undoes itself, so the same rounds
	  // both encrypt and decrypt.
	  for ( int i = 0; i < MAX_ENCRYPTED; i++ ) {
		// make copy of working buffer
		memcpy( tempEnc, rtnValue, 0, 0, MAX_ENCRYPTED );
		for ( int x = 0; x < MAX_ENCRYPTED; x++ ){
		  rtnValue[x] = (byte)(tempEnc[x] ^ rollKey[x]);
		}
		// roll the key
		ch = rollKey[ size - 1 ];
		// Shifts the key right by one within its measured length, so the old last byte moves to
		// index 0.
		for (int j = size - 1; j > 0; j--)
		  rollKey[j] = rollKey[j - 1];
  
		// Round i adds (i+1)*7 to that byte: 7 in the first round, 14 in the second.
		rollKey[ 0 ] = (byte)(ch + (byte)((i+1) * 7 % 256));
	  }
  
      if( bEncrypt ){
		// need rtn value to be true byte buffer
	    memset( bytes, (byte)0, bytes.length );
		// The encrypted output is the first bytes.length bytes of the block, filler included.
		memcpy( bytes, rtnValue, 0, 0, bytes.length );
	  }
	  else{
        // The plaintext ends at the first zero, which is the terminator the encrypt path placed
        // after the text.
        rtnStr = new byte[ strlen(rtnValue) ];
        memcpy( rtnStr, rtnValue, 0, 0, strlen(rtnValue) );
		// Replacing up to capacity covers the whole current content, because StringBuffer.replace
		// clamps the end to the length.
		stringBuf.replace( 0, stringBuf.capacity(), 
							new String(rtnStr, "US-ASCII"));
	  }
  
	}
	catch(UnsupportedEncodingException e)
	{ 
		System.out.println(e.toString());
	}
  }
}

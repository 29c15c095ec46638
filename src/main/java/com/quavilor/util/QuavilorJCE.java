package com.quavilor.util;

import com.sun.crypto.provider.SunJCE;

import cryptix.util.core.Hex;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QuavilorJCE {

	// shared generator, created lazily on first use
	private static Random rand = null;
	
	private Cipher cipher;
	private IvParameterSpec iv;
	private SecretKey secKey;

	
	
	
	protected QuavilorJCE(String transformation) throws GeneralSecurityException {
		if (transformation.startsWith("Blowfish")) {
			try {
				this.cipher = javax.crypto.Cipher.getInstance(transformation);
			} catch (NoSuchAlgorithmException e) { 
				System.out.println("QuavilorJCE:  Try to register provider dynamically");
				Security.addProvider(new SunJCE());   
				try {
					this.cipher = javax.crypto.Cipher.getInstance(transformation);
				} catch (NoSuchAlgorithmException ex) { 
					System.err.println("QuavilorJCE: Dynamic registration  of SunJCE provider failed. We are giving up!");
					throw new GeneralSecurityException(ex.toString()); 
				}
			}
		} else {
			throw new GeneralSecurityException("QuavilorJCE: Transformation '" + transformation + "' not supported");
		}
	}

	
	
	/**
	 * get an int between X and Y
	 * 
	 * @param n1 min int
	 * @param n2 max int (exclusive)
	 * @return an int in the range, or n1 if the range is empty
	 */
	protected static int getIntBetween(int n1, int n2) {
		if (rand == null) rand = new Random();
		int range = n2 - n1;
		if (range<=0) return n1;
		int result = 0;
		try {
			result = rand.nextInt(range);  //upper bound is exclusive
		} catch (Exception e) {}
		result = result + n1;
		return result;
	}
	
	
	
	/**
	 * Decrypt a string that's encrypted with a blowfish algo
	 * defaulting to NoPadding/ECB
	 * Uses a very weak key gen scheme. 
	 * 
	 * @param encrypt encrypted string of hex digits 
	 * @return clear text in ascii form
	 * @throws GeneralSecurityException
	 */
	public static String decryptKey(String encrypt) throws GeneralSecurityException {
		String shifted = asciiByteShift(encrypt,-14);
		String cleaned = stripChar(shifted,'-');
		
		QuavilorJCE cipher = new QuavilorJCE("Blowfish/ECB/NoPadding");
		cipher.init(QuavilorJCE.paddedString("",'0',cleaned.length() / 2), null);
		return QuavilorJCE.toAsciiString(cipher.decryptHexString(cleaned));
	} 
	
	
	
	/**
	 * encrypt an ascii string - defaults to BL/ECB/NoPadding,
	 * and this method is self-contained
	 * max = 16 chars long
	 * 
	 * @param key clear text in ascii form
	 * @return encrypted string of shifted hex digits with dashes inserted
	 * @throws GeneralSecurityException
	 */
	public static String encryptKey(String key) throws GeneralSecurityException {
		if (key.length()>16) throw new GeneralSecurityException("Invalid key length > 16");
		String hexStringClear = QuavilorJCE.toHexString(QuavilorJCE.paddedRandomString(key,16));
		QuavilorJCE cipher = new QuavilorJCE("Blowfish/ECB/NoPadding");
		cipher.init(QuavilorJCE.paddedString("",'0',hexStringClear.length()), null);
		String hexStringCipher = cipher.encryptHexString(hexStringClear);
		String tmpready = QuavilorJCE.asciiByteShift(hexStringCipher,14);
		return QuavilorJCE.insertRandomChar(tmpready,'-',4);
	}
	
	
	
	public static void main(String args[]) throws Exception {
		String test = "SampleKey-";
		String encrypted = QuavilorJCE.encryptKey(test);
		System.out.println(encrypted);
		String decrypted = QuavilorJCE.decryptKey(encrypted);
		System.out.println(decrypted);
	} 
	
	
	
	
	// Utility Methods
	// ========================================================
	// ========================================================

	
	
	
	/**
	 * shift an ascii string by an offset 
	 * 
	 * @param orig original string
	 * @param shift shift by number (positive or negative)
	 * @return a shifted string by a certain offset
	 */
	protected static String asciiByteShift(String orig, int shift) {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<orig.length();i++) {
			char c = orig.charAt(i);
			int n = (int)c;
			if (n>=48 && n<=57) {
				n = n + shift;
				n = QuavilorJCE.keepInRange(n,48,57);
			} else if (n >= 65 && n <= 90) {
				n = n + shift;
				n = QuavilorJCE.keepInRange(n,65,90);
			}
			sb.append((char)n);
		}
		return sb.toString();
	}

	
	
	/**
	 * insert a character into a string at random positions
	 * 
	 * @param orig original string
	 * @param c character to insert
	 * @param inserts max times to insert that character
	 * @return string with the char inserted at random positions
	 */
	protected static String insertRandomChar(String orig, char c, int inserts) {
		int len = orig.length();
		if (len > inserts) {
			int start = 0;
			int part = (len - 2) / (inserts + 1);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < inserts; i++) {
				if (part > len) part = len;
				int pos = QuavilorJCE.getIntBetween(start + 1,part);
				sb.append(orig.substring(start,pos) + c);
				start = pos;
				part = part + part; // easy double
			}
			sb.append(orig.substring(start));
			orig = sb.toString();
		}
		return orig;
	}

	
	
	
	/**
	 * keep a number in a range, round up or down
	 * 
	 * 
	 * @param val number
	 * @param startRange range start
	 * @param endRange range end
	 * @return number that falls inside the range given the number modulus
	 */
	protected static int keepInRange(int val, int startRange, int endRange) {
		int range = (endRange - startRange) + 1;
		while (val>endRange) {
			val = val - range;
		}
		while (val<startRange) {
			val = val + range;
		}
		return val;
	}
	
	
	
	/**
	 * pad an ascii string to a fixed length with random uppercase letters
	 * 
	 * @param val original string
	 * @param len total length of string
	 * @return a String with the original value followed by random uppercase letters
	 */
	protected static String paddedRandomString(String val, int len) {
		StringBuffer sb = new StringBuffer(val);
		while (sb.length() < len) {
			int alpha = QuavilorJCE.getIntBetween(65, 90);
			sb.append((char)alpha);
		}
		return sb.toString();
	}
	
	
	
	/**
	 * pad an asci string with a fixed character
	 * 
	 * @param val original string
	 * @param pad character to pad with
	 * @param len total length of string
	 * @return a String with the original value and pad characters to deplete
	 */
	protected static String paddedString(String val, char pad, int len) {
		StringBuffer sb = new StringBuffer(val);
		while (sb.length() < len) {
			sb.append(pad);
		}
		return sb.toString();
	}

	
	
	/**
	 * strip a character from a string
	 * 
	 * @param orig original string
	 * @param strip character to strip out of original
	 * @return stripped down string
	 */
	protected static String stripChar(String orig, char strip) {
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<orig.length();i++) {
			char tmp = orig.charAt(i);
			if (tmp != strip) sb.append(tmp);
		}
		return sb.toString();
	}
	
	
	/**
	 * @param hexString
	 * @return hexString in ascii chars
	 */
	protected static String toAsciiString(String hexString) {
		if ((hexString.length() % 2) != 0)
			throw new RuntimeException("String not comprised of Hex digit pairs.");
		char chars[] = new char[hexString.length()];
		char convChars[] = new char[hexString.length() / 2];
		hexString.getChars(0, hexString.length(), chars, 0);
		StringBuffer hexToken = new StringBuffer();
		for (int i = 0; i < hexString.length(); i += 2) {
			hexToken = new StringBuffer(new String(chars, i, 2));
			convChars[i/2] = (char)Integer.parseInt(hexToken.toString(),16);
		}
		return new String(convChars);
	}
	

	

	/**
	 * @param asciiString input ascii chars
	 * @return a string comprised of hex digits
	 */
	protected static String toHexString(String asciiString) {
		char[] ascii = new char[asciiString.length()];
		asciiString.getChars(0, asciiString.length(), ascii, 0);
		StringBuffer hexBuff = new StringBuffer();

		for (int i=0; i < asciiString.length(); i++) {
			hexBuff.append(Integer.toHexString(ascii[i]));
		}
		return hexBuff.toString().toUpperCase();
	}
	

	
	
	
	
	// JCE Methods
	// ========================================================
	// ========================================================
	
	
	
	/**
	 * decrypt a byte array
	 * 
	 * @param data input bytes
	 * @return decrypted byte[]
	 * @throws GeneralSecurityException
	 */
	protected byte[] decryptBytes(byte[] data) throws GeneralSecurityException {
		if (this.iv == null) {
			this.cipher.init(Cipher.DECRYPT_MODE, this.secKey);
		} else {
			this.cipher.init(Cipher.DECRYPT_MODE, this.secKey, this.iv);
		}
		return this.cipher.doFinal(data);
	}
	
	
	
	/**
	 * decrypt a hex string
	 * 
	 * @param hexString input hex string
	 * @return decrypted hex string
	 * @throws GeneralSecurityException
	 */
	protected String decryptHexString(String hexString) throws GeneralSecurityException {
		byte cipherbytes[] = Hex.fromString(hexString);
		byte clearbytes[] = this.decryptBytes(cipherbytes);
		return Hex.toString(clearbytes);		
	}
	
	
	
	/**
	 * encrypt a byte array
	 * 
	 * @param data input data
	 * @return encrypted data
	 * @throws GeneralSecurityException
	 */
	protected byte[] encryptBytes(byte[] data) throws GeneralSecurityException {
		if (this.iv == null) {
			this.cipher.init(Cipher.ENCRYPT_MODE, this.secKey);
		} else {
			this.cipher.init(Cipher.ENCRYPT_MODE, this.secKey, this.iv);
		}
		return this.cipher.doFinal(data);
	}

	
	
	/**
	 * encrypt a hex string
	 * 
	 * @param hexString input hex string
	 * @return encrypted hex string
	 * @throws GeneralSecurityException
	 */
	protected String encryptHexString(String hexString) throws GeneralSecurityException {
		byte clearbytes[] = Hex.fromString(hexString);
		byte cipherbytes[] = this.encryptBytes(clearbytes);
		return Hex.toString(cipherbytes);		
	}

	
	
	/**
	 * initiate the class with initial values
	 * 
	 * @param key secret key bytes
	 * @param iv init vector, may be null
	 */
	protected void init(byte[] key, byte iv[]) {
		this.secKey = new SecretKeySpec(key, "Blowfish");
		if (iv != null) {
			this.iv = new IvParameterSpec(iv);
		}
	}

	
	
	/**
	 * initiate the class with initial values
	 * 
	 * @param key secret key as a hex string
	 * @param iv init vector as a hex string, may be null
	 */
	protected void init(String key, String iv) {
		byte keybytes[] = Hex.fromString(key);
		byte ivbytes[] = null;
		if (iv != null) {
			ivbytes = Hex.fromString(iv);
		}
		this.init(keybytes, ivbytes);
	}
	
}

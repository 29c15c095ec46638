/*
 * Checks the crypto helpers: a main that prints a generated code and a sample key, a licence check
 * that refuses bad input, a password cipher that round-trips, and a URL builder that signs a
 * message with an MD5 digest, then triple-DES encrypts it.
 */
package com.quavilor.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Cipher;

import org.junit.Test;

public class CryptoTest
{
	@Test
	public void quavilorJCEMainRoundTrip() throws Exception
	{
		// main writes to System.out, so its output is captured, and the old stream is put back in
		// finally even if main throws.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut( new PrintStream( out, true ) );
		try
		{
			QuavilorJCE.main( new String[0] );
		}
		finally
		{
			System.setOut( old );
		}
		String[] lines = out.toString().trim().split( "\\R" );
		assertTrue( lines[0].matches( "[0-9A-Z-]+" ) );
		assertTrue( lines[1].startsWith( "SampleKey-" ) );
	}

	@Test
	public void licenceCheckRefuses()
	{
		// Text that is not Base64 and valid Base64 that is not a licence both give false, not an
		// exception.
		assertFalse( LicenseValidator.validateLicense( "not base64 !!", "Product" ) );
		assertFalse( LicenseValidator.validateLicense( "c29tZXRoaW5nIGVsc2U=", "Product" ) );
	}

	@Test
	public void hzPasswordRoundTrip()
	{
		byte[] enc = HzEncryption.EncryptHzPwd( "secret", "seed1", "seed2" );
		assertFalse( new String( enc ).startsWith( "secret" ) );
		assertEquals( "secret", HzEncryption.DecryptHzPwd( enc, "seed1", "seed2" ) );
	}

	@Test
	public void nlUrlIsSignedAndEncrypted() throws Exception
	{
		nlURLAPI api = new nlURLAPI( "SIG", "ENCRYPTIONKEY", 100, nlURLAPI.NL_URL );
		// md5Digest appends the signature key unless NL_NOAPPEND is passed, and returns 32
		// lower-case hex digits.
		assertEquals( md5( "abc" ), api.md5Digest( "abc", nlURLAPI.NL_NOAPPEND ) );
		assertEquals( md5( "abcSIG" ), api.md5Digest( "abc" ) );

		// The decoded message is the triple-DES of msg plus &sig=MD5(msg + "SIG"), followed by the
		// unencrypted tail &pid=100&et=3d, where 100 is the constructor's number; the loop
		// compares the encrypted part byte for byte.
		String msg = "v=1&action=read&itemid=7";
		byte[] raw = api.B64Decode( api.nlEncrypt( msg ) );
		String tail = "&pid=100&et=3d";
		assertEquals( tail, new String( raw, raw.length - tail.length(), tail.length(), "UTF8" ) );
		byte[] body = api.nlTripleDES( msg + "&sig=" + md5( msg + "SIG" ), Cipher.ENCRYPT_MODE );
		assertEquals( body.length, raw.length - tail.length() );
		for( int i = 0; i < body.length; i++ )
			assertEquals( body[i], raw[i] );
		assertTrue( nlURLAPI.geturl( "read", "7", "acct" ).startsWith( "http://www.netLibrary.com/urlapi.asp?msg=" ) );
	}

	private static String md5( String s ) throws Exception
	{
		byte[] d = MessageDigest.getInstance( "MD5" ).digest( s.getBytes( "UTF8" ) );
		// Sign 1 makes BigInteger treat the digest as positive, and %032x puts back leading zeros,
		// so the result is always 32 digits.
		return String.format( "%032x", new BigInteger( 1, d ) );
	}
}

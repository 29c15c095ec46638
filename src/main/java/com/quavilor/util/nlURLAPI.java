package com.quavilor.util;

import java.security.MessageDigest;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import java.util.Base64;

/**
 * All the NetLibrary URL Generation Utility
 */

public class nlURLAPI
{
	public static final int NL_URL = 0;
	public static final int NL_XML = 1;
	public static final int NL_APPEND = 2;
	public static final int NL_NOAPPEND = 3;

	String sKey = new String();
	String eKey = new String();
	int pid = 0;
	int mode = nlURLAPI.NL_URL;

	public nlURLAPI()
	{
	}

	public nlURLAPI(
		String sig,
		String enc,
		int partner,
		int sigstyle)
	{
		sKey = sig;
		eKey = enc + "$$$$$$$$$$$$$$$$"; // padded key to 3DES requirement
		pid = partner;
		mode = sigstyle;
	}

	public nlURLAPI(String sig, String enc, int partner) // defaults to NL_URL
	{
		sKey = sig;
		eKey = enc + "$$$$$$$$$$$$$$$$"; // padded key to 3DES requirement
		pid = partner;
	}

	////////////////////////////////////////
	//	HELPER METHODS
	////////////////////////////////////////

	public static String geturl(String action, String item, String account) // helper function
	{
		// encryption key
		String urlstr = "http://www.netLibrary.com/urlapi.asp?msg=";
		nlURLAPI encryptor =
			new nlURLAPI("YOUR_SIGNATURE_KEY", "YOUR_ENCRYPTION_KEY", 100, NL_URL);

		String str =
			new String("v=1&action=" + action + "&itemid=" + item);
		if (!"".equals(account))
			str = str + "&acctid=" + account;
		try
		{
			String done = encryptor.nlEncrypt(str);
			urlstr = urlstr + done;
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}

		return urlstr;
	};

	public static void main(String[] arg) // manual url generator
	{
		if (arg.length < 3)
		{
			System.out.println(
				"usage: java nlURLAPI \"action\" \"item\" \"account\"");
			System.exit(0);
		}

		// print the url
		System.out.println(geturl(arg[0], arg[1], arg[2]));
	};

	////////////////////////////////////////
	//	NETLIBRARY URL API
	////////////////////////////////////////

	public String nlEncrypt(String s) throws Exception
	{
		String out = s;
		// append signature or create a signature object
		if (mode == NL_URL)
			out = out + "&sig=" + this.md5Digest(out);
		else if (mode == NL_XML)
			out =
				out
					+ "<Signature>"
					+ this.md5Digest(out)
					+ "</Signature>";

		byte[] raw = nlTripleDES(out, Cipher.ENCRYPT_MODE);

		// hex dump
		String hexdump = new String();
		for (int i = 0; i < raw.length; i++)
		{
			Byte tempByte = new Byte((byte) raw[i]);
			int unsi = tempByte.intValue();
			String str_in_hex =
				new String(Integer.toHexString(unsi % 256));
			if (str_in_hex.length() == 1)
				str_in_hex = 0 + str_in_hex;
			else if (str_in_hex.length() > 2)
				str_in_hex =
					str_in_hex.substring(str_in_hex.length() - 2);
			if ((i % 16) == 0)
			{
				hexdump = hexdump + "\n";
			}
			hexdump = hexdump + " " + str_in_hex;
		};

		// in URL mode, add specific parameters to request
		if (mode == NL_URL)
		{
			// URL parameters
			String post = new String("&pid=" + pid + "&et=3d");
			byte[] postenc = post.getBytes("UTF8");

			// appended array
			byte[] appended = new byte[raw.length + postenc.length];

			// copy raw and postenc
			System.arraycopy(raw, 0, appended, 0, raw.length);
			System.arraycopy(
				postenc,
				0,
				appended,
				raw.length,
				postenc.length);

			// replace old output
			raw = appended;
		}

		// BASE64
		String result = B64Encode(raw);

		return result;
	};

	public byte[] nlTripleDES(String in, int mode) throws Exception
	{
		byte[] out;
		int pad;

		// key
		byte[] rawKey = eKey.getBytes();

		// jump table on pad
		String[] padding = new String[9];
		padding[0] = new String("88888888");
		padding[1] = new String("1");
		padding[2] = new String("22");
		padding[3] = new String("333");
		padding[4] = new String("4444");
		padding[5] = new String("55555");
		padding[6] = new String("666666");
		padding[7] = new String("7777777");
		padding[8] = new String("88888888");

		pad = (8 - (in.length() % 8));
		in = in + padding[pad];

		// get raw bytes
		out = in.getBytes();

		// get our cipher objects
		Cipher cEncrypt1 =
			Cipher.getInstance("DES/ECB/NoPadding");
		Cipher cEncrypt2 =
			Cipher.getInstance("DES/ECB/NoPadding");
		Cipher cEncrypt3 =
			Cipher.getInstance("DES/ECB/NoPadding");

		// retrieve keyspecs
		SecretKeyFactory keyFactory =
			SecretKeyFactory.getInstance("DES");
		KeySpec DESkeyspec1 = new DESKeySpec(rawKey, 0);
		KeySpec DESkeyspec2 = new DESKeySpec(rawKey, 8);

		// generate keys
		SecretKey key1 = keyFactory.generateSecret(DESkeyspec1);
		SecretKey key2 = keyFactory.generateSecret(DESkeyspec2);

		// initialize keyset
		cEncrypt1.init(Cipher.ENCRYPT_MODE, key1);
		cEncrypt2.init(Cipher.ENCRYPT_MODE, key2);
		cEncrypt3.init(Cipher.ENCRYPT_MODE, key1);

		// run through process
		out =
			cEncrypt3.doFinal(
				cEncrypt2.doFinal(cEncrypt1.doFinal(out)));

		return out;
	}

	////////////////////////////////////////
	//	CODEC UTILITIES
	////////////////////////////////////////

	public byte[] B64Decode(String in) throws Exception
	{
		Base64.Decoder b64dec = Base64.getMimeDecoder();

		// decode to byte array
		byte[] out = b64dec.decode(in);

		return out;
	}

	public String B64Encode(String in) throws Exception
	{
		// get raw bytes
		String out;
		byte[] raw = in.getBytes("UTF8");

		// send it to array for encoding
		out = this.B64Encode(raw);

		return out;
	}

	public String B64Encode(byte[] in) throws Exception
	{
		// pointer to our Base64 encoder
		Base64.Encoder b64enc = Base64.getMimeEncoder();

		// do encoding
		String out = b64enc.encodeToString(in);

		// strip the line breaks inserted by the encoder
		StringBuffer bufBase64 = new StringBuffer();
		for (int i = 0;i < out.length(); i++)
		{
			if (out.charAt(i) == '\n' || out.charAt(i) == '\r')
			{
				continue;
			}
			bufBase64.append(out.charAt(i));
		}
		out = bufBase64.toString();

		// replace '=' padding characters with 'A'
		int iEqual = -1;
		while ((iEqual = out.indexOf('=')) > 0)
		{
			bufBase64.setCharAt(iEqual, 'A');
			out = bufBase64.toString();
		}

		return out;
	}

	////////////////////////////////////////
	//	KEY AND MD5 UTILITIES
	////////////////////////////////////////

	public void load(String sig, String enc, int partner)
	{
		this.load(sig, enc, partner, nlURLAPI.NL_URL);
	}

	public void load(
		String sig,
		String enc,
		int partner,
		int sigstyle)
	{
		sKey = sig;
		eKey = enc + "$$$$$$$$$$$$$$$$";
		pid = partner;
		mode = sigstyle;
	}

	public String md5Digest(String in) throws Exception
	{
		return this.md5Digest(in, nlURLAPI.NL_APPEND);
	}

	public String md5Digest(String in, int append) throws Exception
	{
		// save local copy
		String test = new String(in);

		// digest object
		MessageDigest md5 = MessageDigest.getInstance("MD5");

		// append signature on demand
		if (append == nlURLAPI.NL_APPEND)
			test += sKey;

		// update digest object for generation of hash
		byte[] strbytes = test.getBytes("UTF8");
		md5.update(strbytes, 0, strbytes.length);

		// generate hash
		byte[] raw = md5.digest();

		// hex string of the hash
		String finalize = new String();

		// convert hash to a string
		for (int i = 0; i < 16; i++)
		{
			Byte tempByte = new Byte((byte) raw[i]);
			int unsi = tempByte.intValue();
			String str_in_hex =
				new String(Integer.toHexString(unsi % 256));
			if (str_in_hex.length() == 1)
				str_in_hex = 0 + str_in_hex;
			else if (str_in_hex.length() > 2)
				str_in_hex =
					str_in_hex.substring(str_in_hex.length() - 2);
			finalize += str_in_hex;
		};

		return finalize;
	}
}

/*
 * Checks a license by MIME Base64 decoding it as UTF-8 text and accepting it when that text
 * contains the given name anywhere; decoding errors are logged and return false.
 */
package com.quavilor.util;

import org.jboss.logging.Logger;

import java.util.Base64;

public class LicenseValidator 
{
	private static Logger log = null;

	public static boolean validateLicense(String lic, String name)
	{
		if(log == null)
			log = Logger.getLogger("LicenseGenerator");
		boolean valid = false;
		
		try
		{
			byte[] dec = Base64.getMimeDecoder().decode(lic);
			String decoded = new String(dec, "UTF8");
			
			if(decoded.indexOf(name) != -1)
			{
				valid = true;
				log.info("Valid License");
			}
		}
		catch(Exception e)
		{
			log.error("Invalid License. Error: "+e.getMessage());
		}
		
		return valid;
	}
}

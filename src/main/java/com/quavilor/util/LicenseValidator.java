package com.quavilor.util;

import org.jboss.logging.Logger;

import sun.misc.BASE64Decoder;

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
			byte[] dec = (new BASE64Decoder()).decodeBuffer(lic);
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

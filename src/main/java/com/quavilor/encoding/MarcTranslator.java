package com.quavilor.encoding;

/**
 * Converts between MARC bytes and UCS-2 strings in both directions.
 */
public interface MarcTranslator {
	
	/**
	 * Converts MARC data to a UCS-2 string.
	 */
	public String marcToUcs2(byte[] inputMarcBuffer);
	
	/**
	 * Converts a UCS-2 string to MARC data.
	 */
	public byte[] ucs2ToMarc(String ucs2Buffer);
	
}

/*
 * Stand-in for the product's licence generator, which belongs to the product's licensing and is
 * not part of this library. It always refuses: no licence key is ever made here.
 */
package com.quavilor.util;

public class LicenseGenerator
{
	public static String generateLicense( String productName ) throws Exception
	{
		throw new Exception( "Licence generation is not available: no key made for '" + productName + "'" );
	}
}

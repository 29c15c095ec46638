/*
 * Checks the conversions: bytes to hex text and back, a variant type moving between strings,
 * numbers and booleans, and day numbers to calendars and formatted dates, including under a time
 * zone west of UTC.
 */
package com.quavilor.util;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DataUtilTest
{
	@Test
	public void hexBytesBothWays()
	{
		byte[] b = { (byte)0xAB, 0x00, 0x7F };
		// Output starts with 0x in upper case; with spacing on, a space precedes each byte after
		// the first, parsing skips spaces and tabs, and a length of 0 gives null.
		assertEquals( "0xAB007F", HexBytes.BytesToHex( b, 3, false ) );
		assertEquals( "0xAB 00 7F", HexBytes.BytesToHex( b, 3, true ) );
		assertArrayEquals( b, HexBytes.HexToBytes( "AB 00\t7F" ) );
		assertNull( HexBytes.BytesToHex( b, 0, false ) );
	}

	@Test
	public void variantConvertsBetweenTypes()
	{
		assertEquals( 42, new JVariant( "42" ).getIntValue() );
		assertEquals( "7", new JVariant( 7L ).getStringValue() );
		assertTrue( new JVariant( true ).getBoolValue() );
		// Wrapping a variant keeps its type, and an empty variant throws NumberFormatException
		// when asked for a string.
		assertEquals( JVariant.StrType, new JVariant( new JVariant( "x" ) ).getType() );
		try
		{
			new JVariant().getStringValue();
			fail( "an empty variant has no string value" );
		}
		catch( NumberFormatException expected )
		{
		}
	}

	@Test
	public void quavilorDatesConvert() throws Exception
	{
		// The two conversions undo each other for 12345; day 1 with time 0 is 1970-01-02 at hour
		// 0, so days count from 1970-01-01 as day 0.
		int internal = grDate.convertFromQuavilorDate( 12345 );
		assertEquals( 12345, grDate.convertToQuavilorDate( internal ) );
		Calendar day = grDate.convertDate( 1, 0 );
		assertEquals( 1970, day.get( Calendar.YEAR ) );
		assertEquals( 0, day.get( Calendar.HOUR_OF_DAY ) );
		assertEquals( "1970-01-02", grDate.formatDate( day, "yyyy-MM-dd" ) );
		assertEquals( "janvier", grDate.formatDate( day.getTime(), "MMMM", java.util.Locale.FRENCH ) );
		// west of UTC the day still starts at local midnight, as in the Locale form
		TimeZone zone = TimeZone.getDefault();
		// Day 19782 is 2024-02-29; with the default zone moved west the date must not slip to the
		// 28th, and the zone is restored in finally because the default is global.
		TimeZone.setDefault( TimeZone.getTimeZone( "America/Denver" ) );
		try
		{
			assertEquals( "2024-02-29", grDate.formatDate( 19782, "yyyy-MM-dd" ) );
		}
		finally
		{
			TimeZone.setDefault( zone );
		}
	}
}

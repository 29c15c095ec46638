/*
 * Checks StringEx splitting, encoding, replacement and segment helpers, and the cursor-based
 * matching of StringWithIndex.
 */
package com.quavilor.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringExTest
{
	@Test
	public void parseOutStringSplitsOnEveryDelimiter()
	{
		// Three commas give four parts: an empty one between the adjacent commas and one after the
		// trailing comma.
		StringArray parts = StringEx.parseOutString( "a,,b,", ',' );
		assertEquals( 4, parts.size() );
		assertEquals( "a", parts.getAt( 0 ) );
		assertEquals( "", parts.getAt( 1 ) );
		assertEquals( "b", parts.getAt( 2 ) );
		assertEquals( "", parts.getAt( 3 ) );
		assertEquals( "abc", StringEx.parseOutString( "abc", ',' ).getAt( 0 ) );
	}

	@Test
	public void encodeReplaceAndSections()
	{
		assertEquals( "it%27s%20a%2Fb", StringEx.encode( "it's a/b" ) );
		assertEquals( "x+y+z", StringEx.replace( "x-y-z", "-", "+" ) );
		// parseInt reads the leading digits and stops at the first non-digit.
		assertEquals( 12, StringEx.parseInt( "12-3" ) );
		StringBuffer big = new StringBuffer();
		for( int i = 0; i < 300; i++ )
			big.append( "ab" );
		assertEquals( big.toString().replace( "b", "cd" ), StringEx.replace( big.toString(), "b", "cd" ) );
		// Segments are split on \002; an index past the end, such as 5 here, falls back to the
		// first segment.
		assertEquals( "fr", StringEx.getMluiStr( "en\002fr\002de", 1 ) );
		assertEquals( "en", StringEx.getMluiStr( "en\002fr", 5 ) );
		assertEquals( "N", StringEx.getMluiStr( "Y\002N", 1 ) );
		assertEquals( "Secret", StringEx.ConvertPCode( StringEx.ConvertPCode( "Secret", 1 ), 0 ) );
	}

	@Test
	public void stringWithIndexWalksMatches()
	{
		StringWithIndex s = new StringWithIndex( "a,b,c" );
		assertEquals( "a", s.grabToNextIndex( "," ) );
		// After the first call the cursor rests on the comma at 1, so the next search starts past
		// it, returns ',b' and leaves the cursor at 3.
		assertEquals( ",b", s.grabToNextIndex( "," ) );
		assertEquals( 3, s.getIndex() );
		// the last comma lies before the cursor once it has passed it
		s.grabToNextIndex( "c" );
		assertEquals( "", s.grabToLastIndex( "," ) );
		assertEquals( 4, s.getIndex() );
		assertEquals( "c", s.getSecondSection() );
		assertEquals( 2, new StringWithIndex( ",a,b" ).countSubstrings( "," ) );
		assertEquals( 0, s.countSubstrings( "" ) );
	}
}

/*
 * Exercises the semicolon-separated name=value store and the error stack: parsing, lookup that
 * ignores case, edits that keep pair order, and formatting that lists errors newest first and
 * drains the stack.
 */
package com.quavilor.jgryphon.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class AttributesTest
{
	@Test
	public void readsAndEditsPairs()
	{
		// Looking up "A" finds "a", so names match without regard to case, while "ab" is not
		// found, so a name must match whole.
		Attributes a = new Attributes( "a=1;b=yes;c=0" );
		assertEquals( "1", a.getStrValue( "A" ) );
		assertEquals( 1, a.getIntValue( "a" ) );
		assertTrue( a.getBoolValue( "b" ) );
		assertFalse( a.getBoolValue( "c" ) );
		assertFalse( a.hasAttribute( "ab" ) );
		// A boolean false is stored as 0, and a new name is appended after the existing pairs, as
		// toString shows.
		a.setValue( "b", false );
		a.setValue( "d", "x" );
		assertEquals( "a=1;b=0;c=0;d=x", a.toString() );
		assertEquals( 4, a.getPairCount() );
		StringBuffer name = new StringBuffer(), value = new StringBuffer();
		// Index 1 is the second pair, so pair indexes start at zero.
		a.getPair( 1, name, value );
		assertEquals( "b=0", name + "=" + value );
	}

	@Test
	public void formattedErrorsEmptyTheStack()
	{
		GRError err = new GRError();
		for( int i = 0; i < 4; i++ )
			err.addError( new ErrorInfo( ErrorInfo.ErrorClass.EC_DBERROR, "db" + i, i ) );
		StringBuffer usr = new StringBuffer(), db = new StringBuffer();
		// Errors pushed as db0 to db3 come out newest first, and formatting leaves the stack
		// empty.
		err.getFormattedErrors( usr, db );
		assertEquals( 0, err.getErrorCount() );
		assertEquals( "db3\ndb2\ndb1\ndb0\n", db.toString() );
		// Equality here ignores the case of the text and the two extra null arguments.
		assertTrue( new ErrorInfo( 3, "e", 1, null, null ).equals( new ErrorInfo( 3, "E", 1 ) ) );

		err.addError( new ErrorInfo( ErrorInfo.ErrorClass.EC_LOGICERROR, "first", 1 ) );
		err.addError( new ErrorInfo( ErrorInfo.ErrorClass.EC_LOGICERROR, "second", 2 ) );
		ErrorInfo last = new ErrorInfo();
		assertTrue( err.getLastError( last, true ) );
		assertEquals( "second", last.m_sErrStr );
		assertFalse( err.getLastError( last, false ) );
	}
}

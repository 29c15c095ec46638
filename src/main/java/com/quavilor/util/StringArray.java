/*
 * Adds getAt to a raw ArrayList, which casts element i to String.
 */
package com.quavilor.util;

import java.util.ArrayList;

public class StringArray extends ArrayList
{
	public String getAt( int i )
	{
		// Throws ClassCastException when element i is not a String, while a null element is
		// returned as null.
		return (String) get( i );
	}
}

/*
 * An ArrayList of boxed Integers, with helpers to add and read plain ints.
 */
package com.quavilor.util;

import java.util.ArrayList;

public class IntArray extends ArrayList
{
	public int getAt( int i )
	{
		Integer intVal = (Integer) get( i );
		return intVal.intValue( );
	}
	
	public void addInt( int nVal )
	{
		add( new Integer( nVal ) );
	}
}

package com.quavilor.jgryphon;

/**
 * Creates the search engine's objects by object id and type. No object types of the search
 * engine are part of this library, so every request is answered with null, which callers skip.
 */
public class FactoryObject
{
	public static Object createGrObject( int objectId, int objectType )
	{
		return( null );
	}
}

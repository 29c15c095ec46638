package com.quavilor.util;

import java.util.Hashtable;

/**
 * Keeps objects that cannot be bound in naming, by name, for the life of the JVM.
 * A lookup hands back the same instance that was bound, or null when nothing is.
 */
public class NonSerializableFactory
{
	private static Hashtable objects = new Hashtable();

	public static void rebind( String sKey, Object obj )
	{
		objects.put( sKey, obj );
	}

	public static Object lookup( String sKey )
	{
		return( objects.get( sKey ) );
	}
}

/*
 * Contract for objects that render themselves as an XML string.
 */
package com.quavilor.util;

public interface InfoBase
{
	public String toXML( );
}

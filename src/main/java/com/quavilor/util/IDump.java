/*
 * Contract for objects able to dump themselves, controlled by a flag.
 */
package com.quavilor.util;

public interface IDump
{
	public void dump(boolean bIfilDump ) ;
}

package com.quavilor.jgryphon;

/**
 * A connection to a search source.
 */
public abstract class GrConnection
{
	/**
	 * Closes the connection; closing a closed connection does nothing.
	 */
	public abstract void close() throws Exception;
}

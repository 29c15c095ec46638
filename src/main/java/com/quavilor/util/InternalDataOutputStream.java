package com.quavilor.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutputStream, with some helper methods.
 * 
 */
class InternalDataOutputStream extends DataOutputStream
{
	/**
	 * Constructor.
	 * 
	 * @param out The OutputStream to write to.
	 */
	public InternalDataOutputStream(OutputStream out)
	{
		super(out);
	}
	
	/**
	 * Writes a newline to the output stream.
	 * 
	 * @throws IOException if there is a problem writing to the output stream.
	 */
	public void newLine() throws IOException
	{
		this.writeBytes("\r\n");
	}
	
	/**
	 * Alias for 'writeBytes'
	 * 
	 * @param str The string to write.
	 * 
	 * @throws IOException if there is a problem writing to the output stream.
	 */
	public void print(String str) throws IOException
	{
		writeBytes(str);
	}
	
	/**
	 * Writes a string followed by a newline to the output stream.
	 * 
	 * @param str the string to write.
	 * 
	 * @throws IOException if there is a problem writing to the output stream.
	 */
	public void writeBytesln(String str) throws IOException
	{
		writeBytes(str);
		newLine();
	}
	
	/**
	 * Writes a byte array followed by a newline to the output stream.
	 * 
	 * @param b the byte array to write.
	 * 
	 * @throws IOException if there is a problem writing to the output stream.
	 */
	public void writeBytesln(byte[] b) throws IOException
	{
		write(b, 0, b.length);
		newLine();
	}
}

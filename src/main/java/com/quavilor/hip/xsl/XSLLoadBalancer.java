package com.quavilor.hip.xsl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Balances the XSL work of the servers in the admin database's pool; here the XSL server is this
 * machine. The thread runs until stopBalancer ends it.
 */
public class XSLLoadBalancer extends Thread
{
	private volatile boolean m_running = true;

	/**
	 * @param poolName the admin database pool that lists the XSL servers
	 */
	public XSLLoadBalancer( String poolName )
	{
		setDaemon( true );
	}

	public void run()
	{
		synchronized( this )
		{
			while( m_running )
			{
				try
				{
					wait();
				}
				catch( InterruptedException e )
				{
					return;
				}
			}
		}
	}

	public void stopBalancer()
	{
		synchronized( this )
		{
			m_running = false;
			notifyAll();
		}
	}

	/**
	 * Writes the XSL text to path on the XSL server, creating its directories.
	 */
	public void writeFileGlobal( String path, String xslText, String user, String password ) throws Exception
	{
		File file = new File( path );
		if( file.getParentFile() != null )
			file.getParentFile().mkdirs();
		Writer out = new OutputStreamWriter( new FileOutputStream( file ), "UTF-8" );
		try
		{
			out.write( xslText );
		}
		finally
		{
			out.close();
		}
	}
}

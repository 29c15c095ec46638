package com.quavilor.telnet;

/**
 * The connection to a Quavilor (telnet) source, made for the admin data source that names it.
 */
public class TelnetInterface
{
	private String m_dataSourceName;

	public TelnetInterface( String dataSourceName )
	{
		m_dataSourceName = dataSourceName;
	}
}

package com.quavilor.adapter.jhorizon;

import com.quavilor.jgryphon.GrConnection;

import java.sql.Connection;

/**
 * A connection to a Horizon source, holding the JDBC connection to its database.
 */
public class HzConnection extends GrConnection
{
	private Connection m_dbConn;

	public HzConnection( Connection dbConn )
	{
		m_dbConn = dbConn;
	}

	public Connection getDatabaseConnection()
	{
		return( m_dbConn );
	}

	public void close() throws Exception
	{
		if( !m_dbConn.isClosed() )
			m_dbConn.close();
	}
}

package com.quavilor.search;

import com.quavilor.adapter.jhorizon.HzConnection;
import com.quavilor.jgryphon.GrConnection;
import com.quavilor.util.DBDefaultConnection;
import com.quavilor.util.Log;

import java.sql.Connection;

public class BroadcastSession
{
	/**
	 * Opens a connection to the default source of the search group (profile).
	 * @throws Exception when the group has no default source or the source is not a database
	 */
	public static GrConnection openTemporaryConnection( String profile, String sessionId ) throws Exception
	{
		Object conn = new DBDefaultConnection( profile, sessionId ).getConnection();
		if( !( conn instanceof Connection ) )
			throw new Exception( "No database connection for the default source of group '" + profile + "'" );
		return( new HzConnection( (Connection)conn ) );
	}

	/**
	 * Closes a connection opened by openTemporaryConnection; null is ignored.
	 */
	public static void closeTemporaryConnection( GrConnection conn )
	{
		try
		{
			if( conn != null )
				conn.close();
		}
		catch( Exception e )
		{
			Log.printStackTrace( e );
		}
	}
}

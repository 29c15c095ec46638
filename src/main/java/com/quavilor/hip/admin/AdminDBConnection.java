package com.quavilor.hip.admin;

import com.quavilor.util.DBConnection;

/**
 * A connection to the admin database pool "ipac_admin".
 */
public class AdminDBConnection extends DBConnection
{
	public AdminDBConnection()
	{
		super( "ipac_admin" );
	}
}

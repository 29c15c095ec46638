package com.quavilor;

import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import standin.Server;

/** Starts the application-server stand-in once for all tests, with src/test/resources/standin.properties. */
public class StandIn
{
	public static void start() throws Exception
	{
		// mail goes to the tests' SMTP server on 127.0.0.1:25; set before any Sender is made
		System.setProperty( "quavilor.smtp.relay", "127.0.0.1" );
		System.setProperty( "quavilor.smtp.port", "25" );
		System.setProperty( "quavilor.smtp.rest.interval", "100" );
		System.setProperty( "quavilor.smtp.retrytime", "2000" );
		Properties settings = new Properties();
		try( InputStream in = StandIn.class.getResourceAsStream( "/standin.properties" ) )
		{
			settings.load( in );
		}
		Server.start( settings );
	}

	/** Runs SQL on the admin database, as bound in the stand-in. */
	public static void admin( String... sql ) throws Exception
	{
		start();
		try( Connection c = ( (DataSource)new InitialContext().lookup( "java:/ipac_admin" ) ).getConnection() )
		{
			for( String s : sql )
				c.createStatement().execute( s );
		}
	}
}

package com.quavilor.util;

import com.quavilor.telnet.TelnetInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * <b>DBDefaultConnection</b>
 * <hr>
 * Handles the connection to data sources from legacy iPac.  Gets the default
 *  data source to use, and returns the appropriate connection object according
 * to the specified data source.
 */
public class DBDefaultConnection
{
	protected boolean m_debug = true;		//Debug flag, set through setDebug
	protected String m_sourceIdXML = "";
	protected String m_datasource = "";
	protected String m_admindatasource = "";
	protected int m_sourceType = 0;
	protected int m_sourceNum = 0;
	
	/**
	 * Matched against source.source_type; other values get no connection from getConnection.
	 */
	protected final int ST_SUNRISE = 0;
	protected final int ST_QUAVILOR   = 2;
	
	protected String m_sessionid = "";
	protected String  m_whoami = "DBDefaultConnection";
	
	/**
	 * Looks up the default data source of the given search group in the admin database.
	 */
	public DBDefaultConnection( String groupid, String sessionid ) throws Exception
	{
		// Resolves group id to default datapool, then source number, then source id and type. Each
		// step needs a row from the previous query, or the constructor throws.
		m_sessionid = sessionid;
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			Log.msg( 'd', m_whoami, m_sessionid, "In constructor, group id received: " + groupid);
			
	    	//Gets the connection to admin data source, whose name comes from a system property
	    	m_admindatasource = System.getProperty("quavilor.admin.datasource", "ipac_admin");
	    	
	    	Log.msg( 'd', m_whoami, m_sessionid, "Admin datasource used: " + m_admindatasource );
	    	
	    	conn = getConnectionByDataSource( m_admindatasource );
	    	Log.msg( 'd', m_whoami, m_sessionid, "Successful connecting to admin database!" );
	    	
	    	//Gets the default datapool from the search_datapool table
	    	String query = "select datapool_num from search_datapool where search_group = ? and default_datapool = ? "+
	    				   "order by DATAPOOL_ORD";
	    	ps = conn.prepareStatement( query );
	    	ps.setString( 1, groupid );
	    	// default_datapool = 1 selects the default rows; only the first row in DATAPOOL_ORD
	    	// order is used.
	    	ps.setInt( 2, 1 );
	    	rs = ps.executeQuery();
	    	int dpnum = 0;
	    	if( rs.next() )
	    	{
	    		dpnum = rs.getInt( "datapool_num" );
	    	}
	    	else
	    	{
	    		throw new Exception( "Default data pool not found for group '"+groupid+"'" );
	    	}

	    	//Closes result set and its statement
			rs.close(); rs = null;
			ps.close(); ps = null;
			
			Log.msg( 'd', m_whoami, m_sessionid, "Default datapool for group: " + groupid + " is: " + dpnum );
			
	    	//Gets the source number from the datapool_source table
	    	query = "select source_num from datapool_source where datapool_num = ?";
	    	ps = conn.prepareStatement( query );
	    	ps.setInt( 1, dpnum );
	    	rs = ps.executeQuery();

	    	// Only the first source of the pool is used.
	    	if( rs.next() )
	    	{
	    		m_sourceNum = rs.getInt( "source_num" );
	    	}
	    	else
	    	{
	    		throw new Exception( "Source number not found for pool number "+dpnum );
	    	}
			Log.msg( 'd', m_whoami, m_sessionid, "Source for datapool: " + dpnum + " is: " + m_sourceNum );

	    	//Closes result set and its statement
			rs.close(); rs = null;
			ps.close(); ps = null;
			
	    	//Gets the source identification tag from the source table
	    	query = "select source_id, source_type from source where source_num = ?";
	    	ps = conn.prepareStatement( query );
	    	ps.setInt( 1, m_sourceNum );
	    	rs = ps.executeQuery();
	    	if( rs.next() )
	    	{
	    		m_sourceIdXML = rs.getString( "source_id" );
	    		m_sourceType = rs.getInt( "source_type" );
	    	}
	    	else
	    	{
	    		throw new Exception( "Source information not found for source number "+m_sourceNum );
	    	}
			Log.msg( 'd', m_whoami, m_sessionid, "Source info for: " + m_sourceNum );
			Log.msg( 'd', m_whoami, m_sessionid, "*** ID: " + m_sourceIdXML );
			Log.msg( 'd', m_whoami, m_sessionid, "*** TYPE: " + m_sourceType );

			//Only get the DS name for a Sunrise source
			if( m_sourceType == ST_SUNRISE )
			{
		    	//Closes the previous batch
		    	rs.close(); rs = null;
				ps.close(); ps = null;
		    	// Must follow the read of source_id above, since it parses m_sourceIdXML.
		    	String sourceId = getSourceId();
		    	//Gets the database name from the source horizon table
		    	query = "select * from source_horizon where source_name = ?";
		    	ps = conn.prepareStatement( query );
		    	ps.setString( 1, sourceId );
		    	rs = ps.executeQuery();
		    	// With no matching row, m_datasource stays empty and nothing is thrown.
		    	if( rs.next() )
		    	{
		    		m_datasource = rs.getString( "datasource_name" );
		    	}
				Log.msg( 'd', m_whoami, m_sessionid, "*** DS NAME: " + m_datasource );
			}

			//Closes the previous batch
			rs.close(); rs = null;
			ps.close(); ps = null;
			
			//Closes the main connection
			conn.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			// The exception is rethrown after printing; the finally block still closes whatever is
			// open.
			throw e;
		}
        finally
        {
        	// Fields set to null after closing are skipped here. Close errors are ignored so they
        	// cannot replace the original exception.
        	try
        	{
				if( rs != null )
				{
					rs.close();
					rs = null;
				}
				if( ps != null )
				{
					ps.close();
					ps = null;
				}
				if( conn != null )
				{
					conn.close();
					conn = null;
				}
        	}
			catch (SQLException e1){}
        }
	}

	/**
	 * Returns the connection depending on the connection type. The return object
	 * can either be a DB Connection obbject or a telnet connection, so make sure
	 * you know what you want before calling this.
	 * @return Object
	 */
	public Object getConnection()
	{
		try
		{
			// Returns a Connection for Sunrise and a TelnetInterface for Quavilor. Any other type, or
			// a failure, returns null.
			if( m_sourceType == ST_SUNRISE )
				return( getConnectionByDataSource( m_datasource ) );
			else if( m_sourceType == ST_QUAVILOR )
				return( new TelnetInterface( m_admindatasource ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return( null );
	}

   /**
    * Creates a connection to a data source looked up in the naming context.
    * If the lookup fails, connects directly to the local admin database.
    * @return Connection: Sql Connection
    * @throws Exception 
    */
	public Connection getConnectionByDataSource( String dsName ) throws Exception
	{
		Log.msg( 'd', m_whoami, m_sessionid, "Getting connection for datasource: " +  dsName );
		// Outside the try, so a naming failure propagates instead of using the direct fallback.
		Context ctx = getInitialContext();
		try
		{
			// The default prefix here is empty, unlike the "java:/" default in DBConnection.
			String prefix = System.getProperty( "quavilor.context.ds.lookup.prefix", "" );
			javax.sql.DataSource ds = (javax.sql.DataSource)PortableRemoteObject.narrow( ctx.lookup( prefix + dsName ), javax.sql.DataSource.class );
			Log.msg( 'd', m_whoami, m_sessionid, "Found the following datasource: " + ds.toString() );
			return( ds.getConnection() );
		}
		catch( Exception e )
		{
			// The fallback ignores dsName, so the returned connection may be to the local admin
			// database instead of the requested source.
			Log.msg( 'w', m_whoami, m_sessionid, "Exception finding datasource in app server, trying direct method..." );
			interbase.interclient.DataSource ds = new interbase.interclient.DataSource();
			ds.setNetworkProtocol( "jdbc:interbase:" );
            ds.setServerName( "localhost" );
            ds.setDatabaseName( "d:/projects/webmt/ipac/db/ipacadmin.gdb" );
            ds.setDataSourceName( "ipac_admin" );
            ds.setDescription( "iPac20 Admin" );
            ds.setPortNumber( 3060 );
            // Login timeout in seconds.
            ds.setLoginTimeout( 10 );
            ds.setSweepOnConnect( false );
			Log.msg( 'd', m_whoami, m_sessionid, "Found the following datasource: " + ds.toString() );
            return( ds.getConnection( System.getProperty( "quavilor.admin.db.user", "sysdba" ), System.getProperty( "quavilor.admin.db.password", "masterkey" ) ) );
		}
	}
	
	public String getSourceId()
	{
		// The source id is the text of the "maindb" tag inside the source_id column.
		return XMLHandler.extractTagData( m_sourceIdXML, "maindb" );
	}
	
	public int getSourceNum()
	{
		return m_sourceNum;
	}
	
	public int getSourceType()
	{
		return m_sourceType;
	}
	
	/**
	 * Obtains the initialContext
	 */
    protected Context getInitialContext() throws NamingException
   {
		return JContext.getInitialContext();
	}

	public void setDebug( boolean value )
	{
		m_debug = value;
	}

}

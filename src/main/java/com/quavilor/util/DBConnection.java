package com.quavilor.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class DBConnection implements java.io.Serializable
{
	protected String m_errorMsg = "";
	protected String m_user = System.getProperty( "quavilor.admin.db.user", "sysdba" );
	protected String m_password = System.getProperty( "quavilor.admin.db.password", "masterkey" );
	protected String m_DSName = "";
	Connection m_CurrentConnection = null;
	protected int m_errorNum;

   /**Constructor sets the data source name.
   *@param Config: Properties holding the name of the datasource under "DSName".
   */
	public DBConnection(Properties Config)
	{
		m_DSName = Config.getProperty("DSName");
	}

   /**Constructor sets the data source name.
   *@param DSName: Name of the datasource to connect.
   */
	public DBConnection(String DSName)
	{
		m_DSName = DSName;
	}

   /**Constructor sets the data source name, user name and password.
   *@param DSName: Name of the datasource to connect.
   *@param user: User name
   *@param password: User password
   */
	public DBConnection(String DSName, String user, String password)
	{
		m_user = user;
		m_password = password;
		m_DSName = DSName;
	}

   /**Creates a connection to a data source looked up in the naming context.
   *@return Connection: Sql Connection, may be null in case of error
   */
	public Connection getDBConnection()
	{
		Connection con = null;
		try
		{
			// A missing DSName property leaves m_DSName null; equals then throws, and the catch
			// below returns null without setting an error number.
			if( m_DSName.equals( "" ) )
			{
				setErrorNum( 1001 );
				setErrorMsg( "Datasource name has not been set!" );
				return( null );
			}
			Context ctx = getInitialContext();
			// The default prefix turns a name like "ipac" into the lookup key "java:/ipac".
			String prefix = System.getProperty( "quavilor.context.ds.lookup.prefix", "java:/" );
			// narrow casts the looked-up object to DataSource; a wrong type or missing name ends
			// in the catch.
			javax.sql.DataSource ds = (javax.sql.DataSource)PortableRemoteObject.narrow( ctx.lookup( prefix+m_DSName ), javax.sql.DataSource.class );
			con = ds.getConnection();
		}
		catch( Exception e )
		{
			con = null;
			// Failures here are only logged; callers see a null return, and the error number and
			// message are unchanged.
			Log.printStackTrace( e );
		}
		return( con );
	}

   /**Creates a connection directly through the driver manager and keeps it,
   * so that later calls return the same connection. This method should be used
   * with caution.
   *@return Connection: Sql Connection, may be null in case of error
   */
	public Connection getStaticDBConnection()
	{
		try
		{
			// The connection is created once per instance; later calls return the same object.
			if( m_CurrentConnection == null )
			{
				String url = "jdbc:interbase://localhost:3060/d:/projects/webmt/ipac/db/ipacadmin.gdb";
	         // An empty user name connects without passing credentials.
	         if( m_user.length() > 0 )
					m_CurrentConnection = DriverManager.getConnection(
						url, m_user, m_password );
				else
					m_CurrentConnection = DriverManager.getConnection( url );
			}
			return( m_CurrentConnection );
		}
		catch( SQLException e )
		{
			setErrorNum( 100 );
			String error = e.getMessage();
			setErrorMsg( "Error: " + error +
						 "Unable to create debug connection!" );
			return( null );
		}
	}

	public String getErrorMsg(){ return m_errorMsg; }
	public int getErrorNum(){ return m_errorNum; }

    protected Context getInitialContext() throws NamingException
   {
		return JContext.getInitialContext();
	}

	/**
	 * Sets the m_errorMsg; an empty message clears it, other messages are appended
	 * @param errMsg The message to set
	 */
	public void setErrorMsg( String errMsg )
	{
		// The first message is stored as is, and an empty message clears the text. A message
		// already contained in the text is skipped, so "A" then "B" then "A" gives "A; B".
		if( m_errorMsg.compareTo( "" ) == 0 )
		{
			m_errorMsg = errMsg;
		}
		else
		{
			if( errMsg.compareTo( "" ) == 0 )
			{
				m_errorMsg = errMsg;
			}
			else
			{
				if( m_errorMsg.indexOf( errMsg ) < 0 )
					m_errorMsg = m_errorMsg + "; " + errMsg;
			}
		}
	}

	/**
	 * Sets the m_errorNum; the first number is kept until it is reset with 0
	 * @param errNum The number to set
	 */
	public void setErrorNum( int errNum )
	{
		// A nonzero number is kept until 0 is passed, so 1001 then 100 leaves 1001.
		if( m_errorNum == 0 )
		{
			m_errorNum = errNum;
		}
		else
		{
			if( errNum == 0 )
			{
				m_errorNum = 0;
			}
		}
	}
   public void closeDBConnection( Connection conn )
   {
	   // A failed close is recorded as error 100, unless an earlier number is still set.
	   if( conn != null )
		   try{ conn.close(); } catch( Exception e )
           { setErrorNum( 100 ); setErrorMsg( "Exception caught closing DB connection" ); }
   }
}

/*
 * Stand-in for the DataSource of the InterClient JDBC driver (InterBase), which no registry
 * serves. It keeps the settings its callers give and connects through DriverManager with the
 * URL protocol + //server:port/database, so any driver registered for that protocol serves it.
 */
package interbase.interclient;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataSource
{
	private String networkProtocol;
	private String serverName;
	private String databaseName;
	private String dataSourceName;
	private String description;
	private int portNumber;
	private int loginTimeout;
	private boolean sweepOnConnect;

	public void setNetworkProtocol( String networkProtocol ) { this.networkProtocol = networkProtocol; }
	public void setServerName( String serverName ) { this.serverName = serverName; }
	public void setDatabaseName( String databaseName ) { this.databaseName = databaseName; }
	public void setDataSourceName( String dataSourceName ) { this.dataSourceName = dataSourceName; }
	public void setDescription( String description ) { this.description = description; }
	public void setPortNumber( int portNumber ) { this.portNumber = portNumber; }
	public void setLoginTimeout( int loginTimeout ) { this.loginTimeout = loginTimeout; }
	public void setSweepOnConnect( boolean sweepOnConnect ) { this.sweepOnConnect = sweepOnConnect; }

	public Connection getConnection( String user, String password ) throws SQLException
	{
		DriverManager.setLoginTimeout( loginTimeout );
		return DriverManager.getConnection( networkProtocol + "//" + serverName + ":" + portNumber + "/" + databaseName, user, password );
	}

	public String toString()
	{
		return dataSourceName + " (" + description + ")";
	}
}

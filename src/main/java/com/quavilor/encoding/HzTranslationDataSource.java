package com.quavilor.encoding;

import com.quavilor.util.DBConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *
 * Simple static class holding the database connection used for
 * translation and the codepage of the database.<p>
 *
 */
public final class HzTranslationDataSource
{
    private static String               dataBaseCodePage     = null;            // the data base code page
    private static Connection           hzDbConnection       = null;            // must be accessible in order to throw it away
    /**
     * This object guards lazy creation and closing of the shared connection.
     */
    private static Boolean              synchObject          = new Boolean(true);   // use to synchronize access of the connection
    private static DBConnection         dbConnection         = null;            // pointer to connection broker


/**
 * Method to retrieve current connection from the reference internal
 * to this class.<p>
 *
 * This will locate the DBConnection broker when required.<p>
 *
 * Returns the connection to the data base
 *
 * @return   The connection value
 */
    public static Connection getConnection()
    {
        Connection          connection;                     // the actual connection used

        synchronized (synchObject)
            {
            // Opens a connection on first use. If the broker returns null, it is tried once more.
            // If both tries fail, the field stays null, getConnection returns null, and the next
            // call tries again.
            if (hzDbConnection==null)
                {
                dbConnection = new DBConnection("ipac_admin");
                connection = dbConnection.getDBConnection();
                if (connection==null)
                    {
                    dbConnection = new DBConnection("ipac_admin");
                    connection = dbConnection.getDBConnection();
                    };
                HzTranslationDataSource.setConnection(connection);
                }
            }
        return (hzDbConnection);
    }


    public static void closeConnection() throws SQLException
    {
        synchronized (synchObject)
            {
            // Only a connection obtained from the broker here is closed and forgotten. One
            // installed by setConnection or setIndexingConnection, with no broker, is left in
            // place.
            if (dbConnection!=null)
                {
                dbConnection.closeDBConnection(hzDbConnection);
                hzDbConnection = null;
                dbConnection = null;       // forget the broker
                }
            }
    }

/**
 * Installs a database connection. This will prevent the default
 * loading of the DB broker.<p>
 *
 * @param dbCon the currently active connection
 *
 * @exception Error thrown if a connection has already been set prior to
 * calling setConnection
 *
 */

    public static void setConnection(Connection dbCon)
    {
        // A second call without an intervening closeConnection throws, even if dbCon is the same
        // connection.
        if (hzDbConnection!=null) throw new Error("connection set twice");
        hzDbConnection = dbCon;
    }

/**
 * Installs a database connection for indexing code. This will prevent
 * the default loading of the DB broker.  Unlike setConnection it
 * replaces any connection already set.<p>
 *
 * @param dbCon the currently active connection
 *
 */

    public static void setIndexingConnection(Connection dbCon)
    {
        // The previous connection is dropped without being closed.
        HzTranslationDataSource.hzDbConnection = null;
        HzTranslationDataSource.hzDbConnection = dbCon;
    }

/**
 * Queries the codepage of the database once and caches it.
 * A leading "cp" is removed; "1256" and "1253" become "Cp1256" and "Cp1253".
 *
 * @param dbConn the connection to query
 *
 * @return the codepage, or null if the query returns no row
 *
 * @exception Error thrown if the query fails
 */
    public static String queryDataBaseCodePage(Connection dbConn)
    {
        // The cache is static, so the first successful answer is returned for every later call,
        // whatever connection is passed. A null answer is not kept, so the query runs again next
        // time.
        String      codePage = dataBaseCodePage;
        String      query    = "select server_codepage from matham";        // this SQL query to perform
        Statement   statement= null;

        if (codePage==null)                                                 // not cached yet
            {
            try
                {
                statement = dbConn.createStatement();
                ResultSet   resultSet = statement.executeQuery(query);

                if (resultSet.next())
                    {
                    codePage = resultSet.getString(1);
                    // Only a lower-case "cp" prefix is removed. For example, "cp1256" becomes
                    // "1256" and then "Cp1256", while "cp1252" is returned as "1252".
                    if (codePage.startsWith("cp"))
                        {
                        codePage = codePage.substring(2);                   // trim the prefix off
                        }
                    if (codePage.equals("1256"))                            // arabic
                        {
                        codePage = "Cp1256";
                        }
                    else if (codePage.equals("1253"))                       // greek
                        {
                        codePage = "Cp1253";
                        }
                    }
                else
                    {
                    codePage = null;                                        // no row returned
                    }
                resultSet.close();
                }
            catch (SQLException e)
                {
                // Query failures surface as an Error, not a checked exception.
                throw new Error("cannot determine database codepage via the query '" + query + "' (" + e.getMessage() + ")");
                }
			finally
				{
				if (statement != null)
					{
					try { statement.close(); } catch (SQLException e) { }
					} 
				}
            dataBaseCodePage = codePage;                                    // stash it away
            }
        return(codePage);
    }

}

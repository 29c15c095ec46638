/*
 * Accumulates one day's system measurements in memory and persists them as a single STAT_SYSTEM
 * row keyed by date. Each of five metrics (load, search response time, transformation time, telnet
 * connections and DB access time) keeps a running peak, a sample counter and a total, updated by
 * synchronized recording methods. The constructor either reloads today's row or zeroes everything
 * and inserts a fresh row. saveStatistics, which callers must invoke before anything reaches the
 * database, turns totals into integer averages, updates the row for m_today, and starts a new day
 * when the day of month has changed.
 */
package com.quavilor.util.stats;

import com.quavilor.util.DBConnection;
import com.quavilor.util.Log;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * SystemStatistics holds all the daily statistics for the server.  SystemStatistics
 * handles all updates to the statistics while the program runs.  The objects saves
 * all peak counts and adjusts the totals needed to calculate the average.  The saveStatistics 
 * method needs to be called by the program to write the values to the database.
 */ 
class SystemStatistics implements Serializable
{
    /**
     * Date of the row being accumulated and the key used by the UPDATE; only loadDay and resetDay
     * change it.
     */
    private Date m_today;	
    
    /**
     * For each metric, the Counter field counts samples and the Total field sums them;
     * saveStatistics divides Total by Counter to get the average.
     */
    private int m_loadCounter;                   
    private int m_loadTotal;                    
    private int m_searchResponseTimeCounter;     
    private int m_searchResponseTimeTotal;       
    private int m_telnetConnectionsCounter;      
    private int m_telnetConnectionsTotal;           
    private int m_DBAccessTimeCounter;           
    private int m_DBAccessTimeTotal;          
    private int m_transformationTimeCounter;     
    private int m_transformationTimeTotal;            

    /**
     * Largest value seen for the day. Peaks are reset to 0, so negative inputs never become a
     * peak.
     */
    private int m_peakLoadCount;                 
    private int m_peakLoadHour;                 
    private int m_searchResponseTimePeak;        
    private int m_telnetConnectionsPeak;         
    private int m_DBAccessTimePeak;                         
    private int m_transformationTimePeak;  

    /**
     * Recomputed only in saveStatistics; between saves these hold the last loaded or written
     * values.
     */
    private int m_loadAverage;                   
    private int m_searchResponseTimeAverage;     
    private int m_transformationTimeAverage;     
    private int m_telnetConnectionsAverage;      
    private int m_DBAccessTimeAverage;  
	
    /**
     * Supplies the connection for every query; each method hands its connection back in its
     * finally block.
     */
    private DBConnection m_pool; 
	
    SystemStatistics(String pool)
    {
        m_pool = new DBConnection(pool);

        // dateEntryExistsCheck returns false when its query fails, so a database error also leads
        // to resetDay and an insert attempt.
        if(dateEntryExistsCheck() == true)
        {
            Log.msg('d', "SystemStatistics", "", "Loading today's information...");
            loadDay();
        }
        else
        {
            Log.msg('d', "SystemStatistics", "", "Resetting day...");
            resetDay();
        }
    }

    /**
     * dbAccessTime updates the dbAccessTime values.
     * @param input The new value
     */
    public synchronized void dbAccessTime(int input)
    {
        // Inputs 30 then 20 leave peak 30, counter 2 and total 50, which saves as average 25.
        if (input > m_DBAccessTimePeak) {
            m_DBAccessTimePeak = input;
        }

        m_DBAccessTimeCounter ++;

        m_DBAccessTimeTotal += input;
    }

    /**
     * peakLoadCount updates the peakLoadCount values.
     * @param input The new value
     */
    public synchronized void peakLoadCount(int input)
    {
        // Only a strictly greater value replaces the peak, so a tie keeps the hour of the earlier
        // peak.
        if (input > m_peakLoadCount) {
            m_peakLoadCount = input;

            Calendar now = Calendar.getInstance();
			
            // Local hour 0-23 at the moment the new peak arrives, not at save time.
            m_peakLoadHour = now.get(Calendar.HOUR_OF_DAY);
        }
		
        m_loadCounter ++;
		
        m_loadTotal += input;
    }

    /**
     * loadDay loads the stored values for the current date.  This is only 
     * used if a value was set for the current date and the server
     * needs to be restarted.
     */
    public synchronized void loadDay()
    {
        // Fixes the tracked day before reading, so later saves update this same row.
        m_today = new Date((System.currentTimeMillis()));
        
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            connection = m_pool.getDBConnection();
            connection.setAutoCommit(true);

            // Get the data from the database
            String sql = "SELECT * FROM STAT_SYSTEM WHERE STAT_DATE = ?";
            stmt = connection.prepareStatement(sql);
            stmt.setDate(1, m_today);
            rs = stmt.executeQuery();

            // If several rows share the date, the last row read wins; if there are none, the
            // fields keep their current values.
            while (rs.next())
            {
				
                // Assign the values into the class
                m_peakLoadCount = rs.getInt("peak_load_count");
                m_peakLoadHour = rs.getInt("peak_load_hour");
                m_searchResponseTimePeak = rs.getInt("peak_search_response_time");
                m_transformationTimePeak = rs.getInt("peak_transformation_time");
                m_telnetConnectionsPeak = rs.getInt("max_telnet_connection_count");
                m_DBAccessTimePeak = rs.getInt("peak_db_access_time");
                
                m_loadAverage = rs.getInt("average_load_count");
                m_searchResponseTimeAverage = rs.getInt("average_search_response_time");
                m_transformationTimeAverage = rs.getInt("average_transformation_time");
                m_telnetConnectionsAverage = rs.getInt("average_telnet_connection_cnt");
                m_DBAccessTimeAverage = rs.getInt("average_db_access_time");

                // Seed the totals with the stored averages so averaging continues from them
                m_loadTotal               = m_loadAverage;
                m_searchResponseTimeTotal = m_searchResponseTimeAverage;
                m_transformationTimeTotal = m_transformationTimeAverage;
                m_telnetConnectionsTotal  = m_telnetConnectionsAverage;
                m_DBAccessTimeTotal       = m_DBAccessTimeAverage;

                // Counting the stored average as one sample: a stored average of 40 followed by
                // readings 10 and 70 gives total 120 over 3 samples, average 40, so the earlier
                // part of the day weighs as a single sample.
                m_loadCounter               = 1;
                m_searchResponseTimeCounter = 1;
                m_transformationTimeCounter = 1;
                m_telnetConnectionsCounter  = 1;
                m_DBAccessTimeCounter       = 1;
            }
            
            // Closed and nulled here so the finally block skips them on the normal path.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        }
        catch(Exception e)
        {
            // On failure, fields already assigned from the row keep their new values.
            Log.msg('e', "SystemStatistics", "", e.getMessage());
            Log.msg('e', "SystemStatistics", "", "Usage: SystemStatistics.loadDay()");
        }
        finally
        {
            try
            {
                if (rs != null){
                    rs.close();
                    rs = null;
                }
                if (stmt != null){
                    stmt.close();
                    stmt = null;
                }
            }
            catch (SQLException sqle)
            {
            }
            // Called even when the connection was never obtained and is still null.
            m_pool.closeDBConnection(connection);
        }
    }

    /**
     * resetDay zeroes all values and inserts a new row for the current date
     * so it can count from zero on the new day.
     *
     */
    public synchronized void resetDay()
    {
        // Everything is zeroed before the insert, so the new row starts with zero in every column.
        m_today = new Date((System.currentTimeMillis()));
                
        m_loadTotal               = 0;
        m_searchResponseTimeTotal = 0;
        m_transformationTimeTotal = 0;
        m_telnetConnectionsTotal  = 0;
        m_DBAccessTimeTotal       = 0;

        m_peakLoadCount               = 0;
        m_peakLoadHour                = 0;
        m_searchResponseTimePeak      = 0;
        m_transformationTimePeak      = 0;
        m_telnetConnectionsPeak       = 0;
        m_DBAccessTimePeak            = 0;

        m_loadAverage               = 0;
        m_searchResponseTimeAverage = 0;
        m_transformationTimeAverage = 0;
        m_telnetConnectionsAverage  = 0;
        m_DBAccessTimeAverage       = 0;

        m_loadCounter               = 0;
        m_searchResponseTimeCounter = 0;
        m_transformationTimeCounter = 0;
        m_telnetConnectionsCounter  = 0;
        m_DBAccessTimeCounter       = 0;
        
        Connection connection = null;
        PreparedStatement stmt = null;
        try
        {
			connection = m_pool.getDBConnection();
			connection.setAutoCommit(true);
        
            // Add current date information to the table
            String sql = "INSERT into STAT_SYSTEM";
            // Column order here must match the parameter indices 1 to 12 bound below.
            sql = sql + " (stat_date, peak_load_count, peak_load_hour, average_load_count, peak_search_response_time, average_search_response_time, ";
            sql = sql + " peak_transformation_time, average_transformation_time, max_telnet_connection_count, ";
            sql = sql + " average_telnet_connection_cnt, peak_db_access_time, average_db_access_time)";
            sql = sql + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            stmt = connection.prepareStatement(sql);
            stmt.setDate(1, m_today);
            stmt.setInt(2, m_peakLoadCount);
            stmt.setInt(3, m_peakLoadHour);
            stmt.setInt(4, m_loadAverage);
            stmt.setInt(5, m_searchResponseTimePeak);
            stmt.setInt(6, m_searchResponseTimeAverage);
            stmt.setInt(7, m_transformationTimePeak);
            stmt.setInt(8, m_transformationTimeAverage);
            stmt.setInt(9, m_telnetConnectionsPeak);
            stmt.setInt(10, m_telnetConnectionsAverage);
            stmt.setInt(11, m_DBAccessTimePeak);
            stmt.setInt(12, m_DBAccessTimeAverage);
            // This is the only insert in the class; saveStatistics only updates, so its writes
            // depend on this row existing for m_today.
            stmt.executeUpdate();
            stmt.close();
            stmt = null;
        }
        catch(Exception e)
        {
            Log.msg('e', "SystemStatistics", "", e.getMessage());
            Log.msg('e', "SystemStatistics", "", "Ussage: SystemStatistics.resetDay()");
        }
        finally
        {
            try
            {
                if (stmt != null){
                    stmt.close();
                    stmt = null;
                }
            }
            catch (SQLException sqle)
            {
            }
            m_pool.closeDBConnection(connection);
        }
    }

    /**
     * saveStatistics calculates average values for load, response time, transformation
     * time, telnet connections and DB access time.  It flushes the values into the database
     * the so the server can later pull those values out.
     */
    public synchronized void saveStatistics()
    {
        boolean newDay = false;

        Date testDate = new Date((System.currentTimeMillis()));

        // getDate returns the day of month, so for example 3 against 4 sets newDay.
        if(testDate.getDate() != m_today.getDate() )
		{
          newDay = true;
		}

        // The counter check avoids dividing by zero when no samples arrived since the last reset.
        if(m_searchResponseTimeCounter > 0)
        {
            // Integer division truncates: total 125 over 4 samples gives 31.
            m_searchResponseTimeAverage =  m_searchResponseTimeTotal / m_searchResponseTimeCounter;
        } 
        else
        {
            m_searchResponseTimeAverage = 0;
        }

        if(m_loadCounter > 0)
        {
            m_loadAverage = m_loadTotal / m_loadCounter;
        }
        else
        {
            m_loadAverage = 0;
        }

        if(m_transformationTimeCounter > 0)
        {
            m_transformationTimeAverage = m_transformationTimeTotal / m_transformationTimeCounter;
        }
        else
        {
            m_transformationTimeAverage = 0;
        }

        if(m_telnetConnectionsCounter > 0 )
        {
            m_telnetConnectionsAverage = m_telnetConnectionsTotal / m_telnetConnectionsCounter;
        }
        else
        {
            m_telnetConnectionsAverage = 0 ;
        }

        if( m_DBAccessTimeCounter > 0)
        {
            m_DBAccessTimeAverage = m_DBAccessTimeTotal / m_DBAccessTimeCounter;
        }
        else
        {
            m_DBAccessTimeAverage = 0;
        }

        String sql = "";
        Connection connection = null;
        PreparedStatement stmt = null; 
        try
        {
			connection = m_pool.getDBConnection();
			connection.setAutoCommit(true);
        
            // Push the values in to the database
            sql = "UPDATE STAT_SYSTEM SET";
            // stat_date is both set and matched with m_today, so the row's key stays unchanged.
            sql = sql +  " stat_date=?, peak_load_count=?, peak_load_hour=?, average_load_count=?, peak_search_response_time=?, ";
            sql = sql +  " average_search_response_time=?, peak_transformation_time=?, average_transformation_time=?, ";
            sql = sql +  " max_telnet_connection_count=?, average_telnet_connection_cnt=?, peak_db_access_time=?, ";
            sql = sql +  " average_db_access_time=? WHERE stat_date=?";
            stmt = connection.prepareStatement(sql);
            stmt.setDate(1, m_today);
            stmt.setInt(2, m_peakLoadCount);
            stmt.setInt(3, m_peakLoadHour);
            stmt.setInt(4, m_loadAverage);
            stmt.setInt(5, m_searchResponseTimePeak);
            stmt.setInt(6, m_searchResponseTimeAverage);
            stmt.setInt(7, m_transformationTimePeak);
            stmt.setInt(8, m_transformationTimeAverage);
            stmt.setInt(9, m_telnetConnectionsPeak);
            stmt.setInt(10, m_telnetConnectionsAverage);
            stmt.setInt(11, m_DBAccessTimePeak);
            stmt.setInt(12, m_DBAccessTimeAverage);
            stmt.setDate(13, m_today);
			stmt.executeUpdate();
            stmt.close();
            stmt = null;
        }
        catch(Exception e)
        {
            Log.msg('e', "SystemStatistics", "", e.getMessage());
            // Logs the full statement text to help trace which update failed.
            Log.msg('e', "SystemStatistics", "", "" + "Statement -> " + sql);
            Log.msg('e', "SystemStatistics", "", "Usage: SystemStatistics.saveStatistics()");
        }
        finally
        {
            try
            {
                if (stmt != null){
                    stmt.close();
                    stmt = null;
                }
            }
            catch (SQLException sqle)
            {
            }
            m_pool.closeDBConnection(connection);
        }

        // The reset runs after the write so the finished day's final values are stored under their
        // own date before m_today moves on and a new row is inserted.
        if(newDay == true)
        {
            resetDay();
        }
     }

    /**
     * searchResponseTime updates the searchResponseTime values.
     * @param input The new value
     */
    public synchronized void searchResponseTime(int input)
    {
        // Same peak, counter and total pattern as the other metrics; inputs 200 then 100 give peak
        // 200 and average 150 at the next save.
        if(input > m_searchResponseTimePeak)
        {
            m_searchResponseTimePeak = input;
        }
        m_searchResponseTimeCounter ++;
        m_searchResponseTimeTotal += input;
    }

    /**
     * telnetConnections updates the telnet connections value.
     * @param input The new value
     */
    public synchronized void telnetConnections(int input)
    {
        // The connection count is treated as a sample: the peak is the most connections reported
        // and the average is taken over reports.
        if (input > m_telnetConnectionsPeak)
        {
            m_telnetConnectionsPeak = input;
        }

        m_telnetConnectionsCounter ++;

        // Add it in to the total
        m_telnetConnectionsTotal += input;
    }

    /**
     * transformationTime updates the transformationTime values.
     * @param input The new value
     */
    public synchronized void transformationTime(int input)
    {
        // Uses the same strictly greater rule, so equal values never move the peak.
        if ( input > m_transformationTimePeak){
            m_transformationTimePeak = input;
        }
        m_transformationTimeCounter ++;
        m_transformationTimeTotal += input;
    }

    /**
     * Returns true only when COUNT(*) for the current date is above zero; it returns false when
     * there is no row or any step throws, since exists starts false.
     */
    protected boolean dateEntryExistsCheck()
    {
        boolean exists = false;
        Date today = new Date( (System.currentTimeMillis()) );
        
        Connection connection = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try
        {
            connection = m_pool.getDBConnection();
            connection.setAutoCommit(true);
            if (connection != null)
            {
                // Find out if there is a entry done today
                String sql = "SELECT COUNT(*) FROM STAT_SYSTEM WHERE STAT_DATE = ?";
                stmt = connection.prepareStatement(sql);
                stmt.setDate(1, today);
                rs = stmt.executeQuery();

                // COUNT(*) yields a single row, so this loop body runs once.
                while (rs.next())
                {
                    int count = rs.getInt(1);
                    if (count > 0)
                    {
                        exists = true;
                    }
                }

                rs.close();
                rs = null;
                stmt.close();
                stmt = null;
            }
            else
            {
                Log.msg('e', "SystemStatistics:dateEntryExistsCheck", "", "Connection to admin database did not open");
            }
        }
        catch(Exception e)
        {
            Log.msg('e', "SystemStatistics", "", e.getMessage());
            Log.msg('e', "SystemStatistics", "", "Usage: SystemStatistics.dateEntryExistsCheck()");
        }
        finally
        {
            try
            {
                if (rs != null){
                    rs.close();
                    rs = null;
                }
                if (stmt != null){
                    stmt.close();
                    stmt = null;
                }
            }
            catch (SQLException sqle)
            {
                // Unlike the other methods, failures while closing are logged here.
                Log.msg('e', "SystemStatistics", "", sqle.getMessage());
            }
            // The connection is returned whether or not the query succeeded.
            m_pool.closeDBConnection(connection);
        }

        return exists;
    }
}

/*
 * Counts aspect uses per hour in memory, keyed by local date, hour, aspect number, source number
 * and search group, and writes the counts to the STAT_ASPECT table when saveStatistics is called.
 * incrementAspectUse and the map swap in saveStatistics share the object's lock, so increments
 * arriving during a save land in a fresh map while the saved snapshot is written outside the lock.
 * Each snapshot entry is inserted first and, if the insert throws, added onto the existing row
 * with an update. m_saveInProgress is raised for the length of a save and read through
 * isSaveInProgress.
 */
package com.quavilor.util.stats;

import com.quavilor.util.DBConnection;
import com.quavilor.util.Log;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class AspectStatistics implements Serializable
{
  /**
   * Live counters, mapping the colon-joined key string to its AspectStatisticsValue; replaced by
   * an empty map at the start of every save.
   */
  private HashMap m_currentAspectStats = new HashMap();
	
	/**
	 * Snapshot taken by the last save; only saveStatistics reads it, outside the lock.
	 */
	private HashMap m_savableAspectStats = new HashMap();
	
	/**
	 * Pool name handed to DBConnection each time a save opens its connection.
	 */
	private String m_pool;
	
  /**
   * True from the start of saveStatistics until its finally block; set and read without the
   * object's lock.
   */
  private boolean m_saveInProgress;
	
  public boolean isSaveInProgress()
  {
    return m_saveInProgress;
  }
	
	public AspectStatistics(String pool)
	{
		m_pool = pool;
    m_saveInProgress = false;
	}
	
	/**
	 * Example: two calls in the same hour with aspectNum 5, sourceNum 2 and group "A" share one
	 * key, so that entry reaches count 2; the first such call in the next hour builds a new key
	 * and a new entry with count 1.
	 */
	public synchronized void incrementAspectUse(int sourceNum, String searchGroup, int aspectNum)
	{
		Calendar now = Calendar.getInstance();
		int curHour = now.get(Calendar.HOUR_OF_DAY);
		int curYear = now.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based and is kept that way, because the java.sql.Date constructor
		// used in saveStatistics also takes a zero-based month.
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DATE);
		
		String statsKey = curYear+":"+curMonth+":"+curDayOfMonth+":"+curHour+":"+aspectNum+":"+
						sourceNum+":"+searchGroup;
		
		AspectStatisticsValue tmpValue = (AspectStatisticsValue) m_currentAspectStats.get(statsKey);
		
		if (tmpValue == null)	// no value yet
		{
			AspectStatisticsValue statsValue = new AspectStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, aspectNum, sourceNum, searchGroup, 0);
			statsValue.setCount(1);
			
			m_currentAspectStats.put(statsKey,statsValue);
		}
		else	// get the existing value and increment it
		{
			tmpValue.setCount(tmpValue.getCount()+1);
		}
		
	}
	
	public void saveStatistics()
	{
    m_saveInProgress = true;
		try
		{
			// copy the current to the temp holding place, and replace the original
			// with a new HashMap.
			synchronized (this)
			{
				// Copying and resetting under the same lock as incrementAspectUse means each
				// increment lands in exactly one snapshot; everything after this block runs
				// without the lock, so counting continues into the new map.
				m_savableAspectStats = new HashMap(m_currentAspectStats);
				m_currentAspectStats = new HashMap();
			}
			
			// Nothing was counted since the last save, so no connection is opened.
			if (m_savableAspectStats.isEmpty())
			{
        m_saveInProgress = false;
				return;
			}
			
			PreparedStatement updateStmt = null;
			PreparedStatement insertStmt = null;
			
			Iterator i = m_savableAspectStats.entrySet().iterator();
			
			String insertSql = "insert into STAT_ASPECT (STAT_DATE, STAT_HOUR, ASPECT_NUM, "+
								"SOURCE_NUM, SEARCH_GROUP, USE_COUNT) values (?, ?, ?, ?, ?, ?)";
			// The update adds the snapshot count onto the stored USE_COUNT rather than overwriting
			// it, so several saves within one hour sum up; its count is parameter 1 here but
			// parameter 6 in the insert.
			String updateSql = "update STAT_ASPECT set USE_COUNT = USE_COUNT + ? where " +
								"STAT_DATE=? and STAT_HOUR=? and ASPECT_NUM=? and SOURCE_NUM=? and "+
								"SEARCH_GROUP=? ";
			
			DBConnection dbConnPool = null;
			Connection conn = null;
			
			try
			{
				dbConnPool = new DBConnection(m_pool);
				conn = dbConnPool.getDBConnection();
				
				// Both statements are prepared once per save and rebound for each entry.
				insertStmt = conn.prepareStatement(insertSql);
				updateStmt = conn.prepareStatement(updateSql);
				
				while (i.hasNext())
				{
					Map.Entry entry = (Map.Entry) i.next();
					AspectStatisticsValue curValue = (AspectStatisticsValue) entry.getValue();
					try
					{
						// The deprecated Date constructor takes the year minus 1900 and a
						// zero-based month, so the stored Calendar fields pass straight through.
						insertStmt.setDate(1, new java.sql.Date(curValue.getStatYear()-1900,curValue.getStatMonth() , curValue.getStatDayOfMonth()));
						insertStmt.setInt(2, curValue.getStatHour());
						insertStmt.setInt(3,curValue.getAspectNum());
						insertStmt.setInt(4,curValue.getSourceNum());
						insertStmt.setString(5, curValue.getSearchGroup());
						insertStmt.setInt(6,curValue.getCount());
						
						insertStmt.executeUpdate();
					}
					catch (Exception e)
					{
						// couldn't add, try updating instead
						try
						{
							// Reached on any insert exception, such as a row already present for
							// this hour and key; if the update also fails the entry is only logged
							// and is not put back into the live map.
							updateStmt.setInt(1,curValue.getCount());
							updateStmt.setDate(2, new java.sql.Date(curValue.getStatYear()-1900,curValue.getStatMonth() , curValue.getStatDayOfMonth()));
							updateStmt.setInt(3, curValue.getStatHour());
							updateStmt.setInt(4,curValue.getAspectNum());
							updateStmt.setInt(5,curValue.getSourceNum());
							updateStmt.setString(6, curValue.getSearchGroup());
							
							updateStmt.executeUpdate();
						}
						catch (Exception ex)
						{
							Log.msg('e',"AspectStatistics.saveStatistics()","",ex.getMessage());
							Log.msg('e',"AspectStatistics.saveStatistics()","",
									"Unable to update row: "+curValue.getStatYear()+" "+
									curValue.getStatMonth()+" "+curValue.getStatDayOfMonth()+" "+
									curValue.getStatHour()+" "+curValue.getAspectNum()+" "+
									curValue.getSourceNum()+" "+curValue.getSearchGroup()+".  Value = "+
									curValue.getCount());
							
						}
					}
				}
			}
			catch (Exception e)
			{
				// Reached when the pool, connection or statement preparation fails; the snapshot's
				// rows are then not written and are not restored.
				Log.msg('e',"AspectStatistics.saveStatistics()","",e.getMessage());
				Log.msg('e',"AspectStatistics.saveStatistics()","",
						"Unable to save statistics to STAT_ASPECT table.");
			}
			finally
			{
				
				// Statements are closed before the connection is handed back through
				// closeDBConnection; failures from either step are ignored.
				try
				{
					if (updateStmt != null)
						updateStmt.close();
					if (insertStmt != null)
						insertStmt.close();
				}
				catch (Exception sqle)
				{
					// do nothing
				}
				
				try
				{
					if (dbConnPool != null)
						dbConnPool.closeDBConnection(conn);
				}
				catch (Exception e)
				{
					// do nothing
				}
			}
		}
		catch (Exception ee)
		{
			Log.msg('e',"AspectStatistics.saveStatistics()","",ee.getMessage());
			Log.msg('e',"AspectStatistics.saveStatistics()","","Error saving statistics to STAT_ASPECT table.");
		}
    finally
    {
      // Clears the flag on every exit, including the early return for an empty snapshot.
      m_saveInProgress = false;
    }
	}
	
	/**
	 * One counter row: the key fields as taken from Calendar, with month zero-based and hour 0 to
	 * 23, plus the running count.
	 */
	class AspectStatisticsValue
	{
		private int statYear;
		private int statMonth;
		private int statDayOfMonth;
		private int statHour;
		private int aspectNum;
		private int sourceNum;
		private String searchGroup;
		private int count;
		
		AspectStatisticsValue(int statYear, int statMonth, int statDayOfMonth, int statHour, int aspectNum, int sourceNum, String searchGroup, int count)
		{
			this.statYear = statYear;
			this.statMonth = statMonth;
			this.statDayOfMonth = statDayOfMonth;
			this.statHour = statHour;
			this.aspectNum = aspectNum;
			this.sourceNum = sourceNum;
			this.searchGroup = searchGroup;
			this.count = count;
		}

		public int getAspectNum() {
			return aspectNum;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public int getSourceNum() {
			return sourceNum;
		}

		public int getStatDayOfMonth() {
			return statDayOfMonth;
		}

		public int getStatHour() {
			return statHour;
		}

		public int getStatMonth() {
			return statMonth;
		}

		public int getStatYear() {
			return statYear;
		}

		public String getSearchGroup() {
			return searchGroup;
		}
		
	}
	
}

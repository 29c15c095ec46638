/*
 * Collects usage and system statistics for one connection pool by passing each counter call to one
 * of five statistics objects that share the pool name, and saves them on a schedule. runThread
 * must be called to start the background work. It reads the save cycle from STAT_CONTROL, then
 * starts a StatsTimer that calls save once per cycle and a SearchTrackTimer that calls
 * checkSearchTrackingOnOff every minute. That poll sets the searchTrackingOn flag, and the keyword
 * and browse counters read it to decide whether each search string is also posted to
 * SearchTracking.
 */
package com.quavilor.util.stats;

import com.quavilor.util.DBConnection;
import com.quavilor.util.Log;
import com.quavilor.util.ThreadCounter;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class IPACStatistics extends ThreadCounter implements Serializable
{
	private SystemStatistics systemStats;
	private SessionStatistics sessionStatistics;
	private SearchTracking searchTracking;
	private AspectStatistics aspectStatistics;
	private BtypeStatistics btypeStatistics;
	/**
	 * Save cycle in milliseconds, set by runThread. It stays 0 if STAT_CONTROL has no row, and is
	 * then raised to defaultSleepTime.
	 */
	private int sleepTime;
	/**
	 * False until a poll finds is_search_tracking above zero. While it is false, keyword and
	 * browse searches are counted but their strings are not posted.
	 */
	private boolean searchTrackingOn;
	private String m_pool;

	/**
	 * Also the lower limit for sleepTime, so a configured cycle shorter than 15 minutes is not
	 * used.
	 */
	private int defaultSleepTime = 900000; // 15 Minutes.

	/**
	 *
	 * @return java.lang.String
	 */
	 public String getObjName()
	 {
		 return("com.quavilor.util.stats.IPACStatistics");
	}

	/**
	 *
	 * @param pool java.lang.String
	 */
	public IPACStatistics(String pool)
	{
		// Instantiate stat objects.
		m_pool = pool;
		// All five statistics objects get the same pool name, so they work through the same pool
		// that runThread and checkSearchTrackingOnOff use.
		systemStats = new SystemStatistics(m_pool);
		sessionStatistics = new SessionStatistics(m_pool);
		btypeStatistics = new BtypeStatistics(m_pool);
		aspectStatistics = new AspectStatistics(m_pool);
		searchTracking = new SearchTracking(m_pool);
		searchTrackingOn = false;
	}

	/**
	 * Increment the CSA request count.
	 */
	public void incrementCsaRequestCount(int source, String searchGroup)
	{
		sessionStatistics.incrementCsaRequestCount(source, searchGroup);
	}

	/**
	 * Increment the request count.
	 */
	public void incrementRequestCount(int source, String searchGroup)
	{
		sessionStatistics.incrementRequestCount(source, searchGroup);
	}

	/**
	 * Increment a specific btype access count.
	 */
	public void incrementBtypeAccess(int sourceNum, String searchGroup, String btypeCode)
	{
		btypeStatistics.incrementBtypeAccess(sourceNum, searchGroup, btypeCode);
	}

	/**
	 * Increment a specific aspect use count.
	 */
	public void incrementAspectUse(int source, String searchGroup, int aspectNum)
	{
		aspectStatistics.incrementAspectUse(source, searchGroup, aspectNum);
	}

	/**
	 * Increment the broadcast search count.
	 */
	public void incrementBroadcastSearchCount(int source, String searchGroup)
	{
		sessionStatistics.incrementBroadcastSearchCount(source, searchGroup);
	}

	/**
	 * Increment the complex search count.
	 */
	public void incrementComplexSearchCount(int source, String searchGroup)
	{
		sessionStatistics.incrementComplexSearchCount(source, searchGroup);
	}

	/**
	 * Records a database access time.
	 */
	public void dbAccessTime(int accessTime)
	{
		systemStats.dbAccessTime(accessTime);
	}

  /**
   * Increment the number of keyword searches.
   */
	public void incrementKeywordSearchCount(int sourceNum, String searchGroup, String searchString, int hitCount)
	{
		// The count is always kept. The search string and hit count go to the tracking list only
		// while tracking is on, and the next save writes them.
		sessionStatistics.incrementKeywordSearchCount(sourceNum, searchGroup);
		if (searchTrackingOn)
		{
			searchTracking.post(sourceNum, searchGroup, searchString, hitCount);
		}
	}

  /**
   * Increment the number of browse searches.
   */
	public void incrementBrowseSearchCount(int sourceNum, String searchGroup, String searchString)
	{
		sessionStatistics.incrementBrowseSearchCount(sourceNum, searchGroup);
		if (searchTrackingOn)
		{
			// Browse searches have no hit count, so 0 is posted in its place.
			searchTracking.post(sourceNum, searchGroup, searchString, 0);
		}
	}

  /**
   * Reports the current load for the peak load statistic.
   */
	public void peakLoadCount(int load)
	{
		systemStats.peakLoadCount(load);
	}

	/*
	 * Nothing is done when the thread dies.
	 */
	public boolean onThreadDeath()
	{
		return(true);
	}

  /**
   * Increment the number of patron express accesses.
   */
	public void incrementPeAccessCount(int sourceNum, String searchGroup)
	{
		sessionStatistics.incrementPeAccessCount(sourceNum, searchGroup);
	}

  /**
   * Increment the number of patron info updates.
   */
	public void incrementPatronInfoUpdateCount(int sourceNum, String searchGroup)
	{
		sessionStatistics.incrementPatronInfoUpdateCount(sourceNum, searchGroup);
	}

  /**
   * Increment the number of renewals performed by count.
   */
	public void incrementRenewalCount(int sourceNum, String searchGroup, int count)
	{
		sessionStatistics.incrementRenewalCount(sourceNum, searchGroup, count);
	}

  /**
   * Increment the use count.
   */
	public void incrementUseCount(int sourceNum, String searchGroup)
	{
		sessionStatistics.incrementUseCount(sourceNum, searchGroup);
	}

  /**
   * Resets the daily system statistics.
   */
	public void resetSystem()
	{
		systemStats.resetDay();
	}

	/**
	 * Reads the save cycle time and starts the timer threads.
	 */
	public void runThread()
	{
		DBConnection dbConPool = new DBConnection(m_pool);

		Log.msg('i', "IPACStatistics", "", "Creating a new System Statistics...");

		Connection connection = dbConPool.getDBConnection();

		try
		{
			ResultSet rs = null;
			// Only the first row of STAT_CONTROL is read. If there is no row, sleepTime keeps its
			// earlier value.
			PreparedStatement stmt = connection.prepareStatement("SELECT * FROM STAT_CONTROL");
			try
			{
				// Get any parameters that may have changed.
				rs = stmt.executeQuery();
				if (rs.next())
				{
					// db_update_cycle_time is in minutes; for example 30 gives 30 * 60 * 1000 =
					// 1,800,000 ms, which is kept because it is above the default.
					sleepTime = rs.getInt("db_update_cycle_time") * 60 * 1000 ;
				}
			}
			catch (Exception e)
			{
				// Any failure reading the row falls back to the 15 minute default, and startup
				// goes on.
				sleepTime = defaultSleepTime;
				Log.msg('i', "IPACStatistics", "", "Unable to load statistics sleep time.  Using default sleep time.");
			}
			finally
			{
				try{if (rs != null) rs.close(); if (stmt != null) stmt.close();}catch (Exception e){;}
				// The connection is released before the timers start, so it is not held while they
				// run.
				try {dbConPool.closeDBConnection(connection);}catch (Exception ce){;}
			}


			// For example, a cycle time of 5 minutes gives 300,000 ms, which is below 900,000 and
			// becomes 900,000; a missing row leaves 0, which is raised the same way.
			if (sleepTime < defaultSleepTime)
				{ sleepTime = defaultSleepTime; }


			Log.msg('i', "IPACStatistics", "", "Threading off statistics timer...");

			// Create a timer thread for the save operation.
			StatsTimer timer = new StatsTimer(this, sleepTime, this);
			timer.start();
			SearchTrackTimer searchTrackTimer = new SearchTrackTimer(this, this);
			searchTrackTimer.start();
		}
		catch (Exception e)
		{
			// If preparing or running the startup steps throws here, neither timer is started and
			// the failure is only logged.
			Log.msg('e', "IPACStatistics", "", e.getMessage());
			Log.msg('e', "IPACStatistics", "", "Usage: IPACStatistics.run()");
		}
	}

  /**
   * Saves the current stat counts.
   */
	public void save()
	{
		Log.msg('i', "IPACStatistics", "", "Saving statistics...");
		// systemStats is saved on every call. Each of the other objects is skipped this cycle if
		// its earlier save is still running, and its counts wait for the next cycle.
		systemStats.saveStatistics();
		if (!sessionStatistics.isSaveInProgress())
		{
			sessionStatistics.saveStatistics(false);
		}
		if (!btypeStatistics.isSaveInProgress())
		{
			btypeStatistics.saveStatistics(false);
		}
		if (!aspectStatistics.isSaveInProgress())
		{
			aspectStatistics.saveStatistics();
		}
		if (!searchTracking.isSaveInProgress())
		{
			searchTracking.saveStatistics();
		}
		Log.msg('i', "IPACStatistics", "", "Statistics saved.");
	}

	/**
	 * Records a search response time.
	 */
	public void searchResponseTime(int resTime)
	{
		systemStats.searchResponseTime(resTime);
	}

	/**
	 * Records the number of telnet connections.
	 */
	public void telnetConnectons(int numConns)
	{
		systemStats.telnetConnections(numConns);
	}

	/**
	 * Records a transformation time.
	 */
	public void transformationTime(int transTime)
	{
		systemStats.transformationTime(transTime);
	}

	/**
	 * SearchTrackTimer calls this once a minute to read is_search_tracking and
	 * is_search_tracking_cleared from the first STAT_CONTROL row and set searchTrackingOn. The
	 * table is cleared only when tracking changes from off to on, not on each poll where it stays
	 * on. Because the flag starts false, the first poll after startup that finds tracking on
	 * counts as such a change.
	 */
	public void checkSearchTrackingOnOff()
	{
		DBConnection dbConPool = new DBConnection(m_pool);
		Connection connection = dbConPool.getDBConnection();
		try
		{
		// Gets the search tracking flag.
			ResultSet rs = null;
			PreparedStatement stmt = connection.prepareStatement("SELECT * FROM STAT_CONTROL");
			Statement stmt2 = null;
			try
			{
				// Get any parameters that may have changed.
				rs = stmt.executeQuery();
				// If STAT_CONTROL has no row, searchTrackingOn keeps its current value.
				if (rs.next())
				{
					int isSearchTrackingOn = rs.getInt("is_search_tracking");
					int clearSearchTrackingOnStartup = rs.getInt("is_search_tracking_cleared");

					if (isSearchTrackingOn > 0)
					{
						if (!searchTrackingOn)
						{
							stmt2 = connection.createStatement();

							if (clearSearchTrackingOnStartup > 0)
							{
								try
								{
									// If the delete fails, the error is logged and tracking is
									// still switched on, so new rows join any rows that were left.
									int rowsDeleted = stmt2.executeUpdate("delete from stat_search_track");
									Log.msg('i', "IPACStatistics", "", "Cleared " + rowsDeleted + " rows from STAT_SEARCH_TRACK table.");
								}
								catch (Exception e)
								{
									Log.msg('e', "IPACStatistics", "", e.getMessage());
									Log.msg('e', "IPACStatistics", "", "Unable to clear STAT_SEARCH_TRACK table.");
								}
							}
							Log.msg('i', "IPACStatistics", "", "Search Tracking has been turned on.");
						}
						searchTrackingOn = true;
					}
					else
					{
						if (searchTrackingOn)
						{
							Log.msg('i', "IPACStatistics", "", "Search Tracking has been turned off.");
						}
						searchTrackingOn = false;
					}
				}
			}
			catch (Exception e)
			{
				Log.msg('e', "IPACStatistics", "", e.getMessage());
				Log.msg('e', "IPACStatistics", "", "Unable to read from STAT_CONTROL table.");
			}
			finally
			{
				try{if (rs != null) rs.close(); if (stmt != null) stmt.close(); if (stmt2 != null) stmt2.close();}catch (Exception e){;}
			}
		}
		catch (Exception e)
		{
			Log.msg('e', "IPACStatistics", "", e.getMessage());
			Log.msg('e', "IPACStatistics", "", "Usage: IPACStatistics.checkSearchTrackingOnOff()");
		}
		finally
		{
			// The connection is released here on every path, including a failed prepareStatement.
			try{dbConPool.closeDBConnection(connection);}catch (Exception ce){;}
		}
	}

// *****************************************************************************
//                         IPACStatistics.StatsTimer
// *****************************************************************************
	static class StatsTimer extends ThreadCounter implements Serializable
	{
		/**
		 * Cycle length passed in from runThread, already at least 900,000 ms.
		 */
		private int sleepTime;
		private final IPACStatistics owner;
		private IPACStatistics parent;

		 public String getObjName()
		 {
			 return("com.quavilor.util.stats.StatsTimer");
		}

		 StatsTimer(IPACStatistics owner, int time, IPACStatistics source)
		 {
			 this.owner = owner;
			 sleepTime = time;
			 parent = source;
		}


		/**
		 * Re-enters the main loop when the thread dies.
		 */
		public boolean onThreadDeath()
		{
			// runThread loops without end, so this call returns only if the loop exits by
			// throwing.
			runThread();

			return true;
		}

		/**
		 * Thread's main loop
		 */
		public void runThread()
		{
			while (true)
			{
				try
				{
					// Goes to sleep.
					sleep(sleepTime);
				}
				catch (Exception e)
				{
					System.out.println(e.getMessage());
					System.out.println("Usage: StatsTime.run()");
				}

				// save runs even when sleep throws, so an interrupted sleep leads to an early save
				// and then a new full wait.
				parent.save();
			}
		}
	}

// *****************************************************************************
//                         IPACStatistics.SearchTrackTimer
// *****************************************************************************
	static class SearchTrackTimer extends ThreadCounter
	{
		private final int sleepTime;
		private final IPACStatistics owner;
		private IPACStatistics parent;

		 public String getObjName()
		 {
			 return("com.quavilor.util.stats.SearchTrackTimer");
		}

		 SearchTrackTimer(IPACStatistics owner, IPACStatistics parentObj)
		 {
			 this.owner = owner;
			 // Fixed poll interval of one minute. Unlike the save cycle, it is not read from
			 // STAT_CONTROL.
			 sleepTime = 60000;
			 parent = parentObj;
		}


		/**
		 * Re-enters the main loop when the thread dies.
		 */
		public boolean onThreadDeath()
		{
			runThread();

			return true;
		}

		/**
		 * Thread's main loop
		 */
		public void runThread()
		{
			while (true)
			{
				try
				{
					// Goes to sleep.
					sleep(sleepTime);
				}
				catch (Exception e)
				{
					System.out.println(e.getMessage());
					System.out.println("Usage: SearchTrackTimer.run()");
				}
				// As in the save loop, the thread sleeps first and then polls, so a flag change in
				// STAT_CONTROL takes effect within about a minute.
				parent.checkSearchTrackingOnOff();
			}
		}
	}
}

/*
 * Holds search events in memory and writes them to STAT_SEARCH_TRACK in batches. post adds a
 * time-stamped SearchTrackValue to the current list under the object's lock. saveStatistics swaps
 * that list for an empty one under the same lock, then inserts the swapped rows one at a time
 * without holding the lock, so posting can go on during a slow save. m_saveInProgress is set for
 * the whole save, and callers check it to skip starting a second save.
 */
package com.quavilor.util.stats;

import com.quavilor.util.DBConnection;
import com.quavilor.util.Log;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;

class SearchTracking
{

	public SearchTracking(String pool)
	{
		m_currentSearchTrackData = new ArrayList();
		m_savableSearchTrackData = new ArrayList();
		m_pool = pool;
		m_saveInProgress = false;
	}

	public boolean isSaveInProgress()
	{
		return m_saveInProgress;
	}

	/**
	 * The time is taken when post is called, so the stored date and hour are when the search was
	 * posted, not when it was saved.
	 */
	public synchronized void post(int sourceNum, String searchGroup, String searchString, int hitCount)
	{
		Calendar now = Calendar.getInstance();

		int curSec   = now.get(Calendar.SECOND);
		int curMin   = now.get(Calendar.MINUTE);
		int curHour  = now.get(Calendar.HOUR_OF_DAY);
		int curYear  = now.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, and it is stored unchanged because the insert passes it
		// to java.sql.Date, which also takes a month counted from zero.
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);

		SearchTrackValue searchTrackValue = new SearchTrackValue(curYear, curMonth, curDayOfMonth, curHour,
			curMin, curSec, sourceNum, searchGroup, searchString, hitCount);

		m_currentSearchTrackData.add(searchTrackValue);

	}

	public void saveStatistics()
	{
		m_saveInProgress = true;
		try
		{
			// Swap the lists under the same lock that post() uses.
			synchronized (this)
			{
				// After the swap, new posts go to the new list, and this save writes only what was
				// posted before it.
				m_savableSearchTrackData = new ArrayList(m_currentSearchTrackData);
				m_currentSearchTrackData = new ArrayList();
			}

			// With nothing to write, no connection is opened; the flag is cleared here and again
			// by the outer finally.
			if (m_savableSearchTrackData.isEmpty())
			{
				m_saveInProgress = false;
				return;
			}

			String insertSql = "insert into STAT_SEARCH_TRACK (STAT_DATE, STAT_HOUR, SOURCE_NUM, " +
				"SEARCH_GROUP, SEARCH_STRING, HIT_COUNT) values (?, ?, ?, ?, ?, ?)";

			DBConnection dbConnPool = null;
			Connection conn = null;
			PreparedStatement insertStmt = null;
			try
			{
				dbConnPool = new DBConnection(m_pool);
				conn = dbConnPool.getDBConnection();
				insertStmt = conn.prepareStatement(insertSql);
				// Each row has its own executeUpdate. A row that fails is logged and dropped,
				// because it has already left the current list, and the loop moves on to the next
				// row.
				for (int ii = 0; ii < m_savableSearchTrackData.size(); ii++)
				{
					SearchTrackValue curValue = (SearchTrackValue) m_savableSearchTrackData.get(ii);
					try
					{
						// This Date constructor takes years since 1900, so 1900 is subtracted from
						// the year, while month and day pass through unchanged.
						insertStmt.setDate(1, new Date(curValue.getStatYear() - 1900,
							curValue.getStatMonth(), curValue.getStatDayOfMonth()));
						insertStmt.setInt(2, curValue.getStatHour());
						insertStmt.setInt(3, curValue.getSourceNum());
						insertStmt.setString(4, curValue.getSearchGroup());
						insertStmt.setString(5, curValue.getSearchString());
						insertStmt.setInt(6, curValue.getHitCount());
						insertStmt.executeUpdate();
					}
					catch(Exception e)
					{
						Log.msg('e',"SearchTracking.saveStatistics()", "", e.getMessage());
						Log.msg('e',"SearchTracking.saveStatistics()", "", "Unable to save statistics to STAT_SEARCH_TRACK table.");
					}
				}
			}
			catch(Exception e)
			{
				Log.msg('e',"SearchTracking.saveStatistics()", "", e.getMessage());
				Log.msg('e',"SearchTracking.saveStatistics()", "", "Unable to save statistics to STAT_SEARCH_TRACK table.");
			}
			finally
			{
				try{ if (insertStmt != null) insertStmt.close();}catch (Exception e){;}
				try{ if (dbConnPool != null) dbConnPool.closeDBConnection(conn);}catch (Exception e){;}
			}
		}
		catch (Exception e)
		{
			Log.msg('e', "SearchTracking.saveStatistics()", "", e.getMessage());
			Log.msg('e', "SearchTracking.saveStatistics()", "", "Error saving statistics to STAT_SEARCH_TRACK table.");
		}
		finally
		{
			// Cleared on every path, including the early return, so a failed save does not stop
			// later saves from running.
			m_saveInProgress = false;
		}
	}

	private String m_pool;
	private boolean m_saveInProgress;
	private ArrayList m_currentSearchTrackData;
	private ArrayList m_savableSearchTrackData;

	/**
	 * Record of one search event. Its fields are set once in the constructor and then only read
	 * through the getters.
	 */
	class SearchTrackValue
	{
		SearchTrackValue(int statYear, int statMonth, int statDayOfMonth, int statHour,
			int statMinute, int statSecond, int sourceNum, String searchGroup, String searchString,
			int hitCount)
		{
			this.statYear = statYear;
			this.statMonth = statMonth;
			this.statDayOfMonth = statDayOfMonth;
			this.statHour = statHour;
			this.statMinute = statMinute;
			this.statSecond = statSecond;
			this.sourceNum = sourceNum;
			this.searchGroup = searchGroup;
			this.searchString = searchString;
			this.hitCount = hitCount;
		}

		public int getStatYear()
		{
			return statYear;
		}

		public int getStatMonth()
		{
			return statMonth;
		}

		public int getStatDayOfMonth()
		{
			return statDayOfMonth;
		}

		public int getStatHour()
		{
			return statHour;
		}

		public int getStatMinute()
		{
			return statMinute;
		}

		public int getStatSecond()
		{
			return statSecond;
		}

		public int getSourceNum()
		{
			return sourceNum;
		}

		public String getSearchGroup()
		{
			return searchGroup;
		}

		public String getSearchString()
		{
			return searchString;
		}

		public int getHitCount()
		{
			return hitCount;
		}

		private int statYear;
		private int statMonth;
		private int statDayOfMonth;
		private int statHour;
		private int statMinute;
		private int statSecond;
		private int sourceNum;
		private String searchGroup;
		private String searchString;
		private int hitCount;
	}
}

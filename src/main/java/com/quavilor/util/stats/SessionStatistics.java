/*
 * Counts usage events per hour in memory and adds them to the STAT_SESSION table when a save runs.
 * Each increment method builds a key from the current local year, month, day and hour plus the
 * source number and search group. It then either creates a bucket with every counter at zero and
 * sets its own counter, or raises that counter on the existing bucket. saveStatistics swaps the
 * live map for an empty one under the instance lock. For each bucket it then tries an insert,
 * falling back to an update that adds the bucket's counts to the stored row. The increments and
 * the swap share the object's monitor, while the database work runs outside it with
 * m_saveInProgress raised.
 */
package com.quavilor.util.stats;

import com.quavilor.util.DBConnection;
import com.quavilor.util.Log;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the live hourly buckets and the batch taken by the most recent save; all counting goes
 * through the synchronized increment methods below.
 */
class SessionStatistics implements Serializable {

	/**
	 * Live buckets keyed by "year:month:day:hour:sourceNum:searchGroup" with
	 * SessionStatisticsValue values; it is read and replaced only inside synchronized code.
	 */
	private HashMap m_currentSessionStats = new HashMap();
	/**
	 * Batch taken by the latest save, iterated without the lock; each save replaces it, so it only
	 * ever holds the most recent batch.
	 */
	private HashMap m_savableSessionStats = new HashMap();
	/**
	 * Name handed to DBConnection when a save needs a database connection.
	 */
	private String m_pool;
	/**
	 * True from the first statement of saveStatistics until its finally block, including when the
	 * save fails.
	 */
	private boolean m_saveInProgress;
	
	/**
	 * Lets callers see whether a save is under way; the flag is not tied to the monitor that
	 * guards the maps.
	 */
	public boolean isSaveInProgress() {
		
		return m_saveInProgress;
		
	} // end isSaveInProgress()
	
	/**
	 * Only stores the pool name; no connection is opened until saveStatistics runs.
	 */
	public SessionStatistics(String pool) {
	
		m_pool = pool;
		m_saveInProgress = false;
	
	} // end constructor
	
	/**
	 * Synchronized so that the lookup and the put or update are atomic with respect to the other
	 * increments and to the map swap in saveStatistics; without it two first events in an hour
	 * could each create a bucket and one count would be lost.
	 */
	public synchronized void incrementKeywordSearchCount(int sourceNum, String searchGroup) {
	
		// Calendar.getInstance uses the default time zone, so buckets follow local clock hours;
		// Calendar.MONTH is zero based and is stored unchanged.
		Calendar now = Calendar.getInstance();
		
		int curHour = now.get(Calendar.HOUR_OF_DAY);
		int curYear = now.get(Calendar.YEAR);			
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		
		SessionStatisticsValue tmpValue;
		
		// With Calendar.MONTH 2, day 7, hour 14, source 5 and group "main" the key is the year
		// followed by ":2:7:14:5:main"; a null group becomes the text "null" in the key while the
		// bucket keeps null.
		String statsKey = new StringBuffer().append(curYear).append(":").append(curMonth).append(":").append(curDayOfMonth).append(":").append(curHour).append(":").append(sourceNum).append(":").append(searchGroup).toString();
		// The assignment inside the test leaves tmpValue holding the existing bucket when the key
		// is already present.
		if (((tmpValue = (SessionStatisticsValue)m_currentSessionStats.get(statsKey)) == null)) {
		
			// create a new entry for the hour
			SessionStatisticsValue statsValue = new SessionStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, sourceNum, searchGroup, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			// The bucket starts with all ten counters at zero, so setting one to 1 records this
			// first event.
			statsValue.setKeywordSearchCount(1);
			m_currentSessionStats.put(statsKey, statsValue);
			
		} else {
		
			// increment the hit count for the current hour
			tmpValue.setKeywordSearchCount(tmpValue.getKeywordSearchCount() + 1);
			
		} // end if
		
	} // end incrementKeywordSearchCount()
	
	/**
	 * Same keying and create-or-raise logic as incrementKeywordSearchCount, applied to the browse
	 * counter; all event kinds in one hour, source and group share a single bucket.
	 */
	public synchronized void incrementBrowseSearchCount(int sourceNum, String searchGroup) {
	
		Calendar now = Calendar.getInstance();
		
		int curHour = now.get(Calendar.HOUR_OF_DAY);
		int curYear = now.get(Calendar.YEAR);			
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		
		SessionStatisticsValue tmpValue;
		
		String statsKey = new StringBuffer().append(curYear).append(":").append(curMonth).append(":").append(curDayOfMonth).append(":").append(curHour).append(":").append(sourceNum).append(":").append(searchGroup).toString();
		if (((tmpValue = (SessionStatisticsValue)m_currentSessionStats.get(statsKey)) == null)) {
		
			// create a new entry for the hour
			SessionStatisticsValue statsValue = new SessionStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, sourceNum, searchGroup, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			statsValue.setBrowseSearchCount(1);
			m_currentSessionStats.put(statsKey, statsValue);
			
		} else {
		
			// increment the hit count for the current hour
			tmpValue.setBrowseSearchCount(tmpValue.getBrowseSearchCount() + 1);
			
		} // end if
		
	} // end incrementBrowseSearchCount()
	
	/**
	 * Uses the same hourly bucket as the other increments and raises only its complex search
	 * counter.
	 */
	public synchronized void incrementComplexSearchCount(int sourceNum, String searchGroup) {
	
		Calendar now = Calendar.getInstance();
		
		int curHour = now.get(Calendar.HOUR_OF_DAY);
		int curYear = now.get(Calendar.YEAR);			
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		
		SessionStatisticsValue tmpValue;
		
		String statsKey = new StringBuffer().append(curYear).append(":").append(curMonth).append(":").append(curDayOfMonth).append(":").append(curHour).append(":").append(sourceNum).append(":").append(searchGroup).toString();
		if (((tmpValue = (SessionStatisticsValue)m_currentSessionStats.get(statsKey)) == null)) {
		
			// create a new entry for the hour
			SessionStatisticsValue statsValue = new SessionStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, sourceNum, searchGroup, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			statsValue.setComplexSearchCount(1);
			m_currentSessionStats.put(statsKey, statsValue);
			
		} else {
		
			// increment the hit count for the current hour
			tmpValue.setComplexSearchCount(tmpValue.getComplexSearchCount() + 1);
			
		} // end if
		
	} // end incrementComplexSearchCount()
	
	/**
	 * Raises the broadcast search counter of the current hour's bucket, creating the bucket with
	 * zeros first if needed.
	 */
	public synchronized void incrementBroadcastSearchCount(int sourceNum, String searchGroup) {
	
		Calendar now = Calendar.getInstance();
		
		int curHour = now.get(Calendar.HOUR_OF_DAY);
		int curYear = now.get(Calendar.YEAR);			
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		
		SessionStatisticsValue tmpValue;
		
		String statsKey = new StringBuffer().append(curYear).append(":").append(curMonth).append(":").append(curDayOfMonth).append(":").append(curHour).append(":").append(sourceNum).append(":").append(searchGroup).toString();
		if (((tmpValue = (SessionStatisticsValue)m_currentSessionStats.get(statsKey)) == null)) {
		
			// create a new entry for the hour
			SessionStatisticsValue statsValue = new SessionStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, sourceNum, searchGroup, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			statsValue.setBroadcastSearchCount(1);
			m_currentSessionStats.put(statsKey, statsValue);
			
		} else {
		
			// increment the hit count for the current hour
			tmpValue.setBroadcastSearchCount(tmpValue.getBroadcastSearchCount() + 1);
			
		} // end if
		
	} // end incrementBroadcastSearchCount()
	
	/**
	 * Raises the PE access counter in the bucket for this hour, source and group.
	 */
	public synchronized void incrementPeAccessCount(int sourceNum, String searchGroup) {
	
		Calendar now = Calendar.getInstance();
		
		int curHour = now.get(Calendar.HOUR_OF_DAY);
		int curYear = now.get(Calendar.YEAR);			
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		
		SessionStatisticsValue tmpValue;
		
		String statsKey = new StringBuffer().append(curYear).append(":").append(curMonth).append(":").append(curDayOfMonth).append(":").append(curHour).append(":").append(sourceNum).append(":").append(searchGroup).toString();
		if (((tmpValue = (SessionStatisticsValue)m_currentSessionStats.get(statsKey)) == null)) {
		
			// create a new entry for the hour
			SessionStatisticsValue statsValue = new SessionStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, sourceNum, searchGroup, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			statsValue.setPeAccessCount(1);
			m_currentSessionStats.put(statsKey, statsValue);
			
		} else {
		
			// increment the hit count for the current hour
			tmpValue.setPeAccessCount(tmpValue.getPeAccessCount() + 1);
			
		} // end if
		
	} // end incrementPeAccessCount()
	
	/**
	 * Raises the patron info update counter; it is stored in the pInfoUpdateCount field and
	 * written to P_INFO_UPDATE_COUNT.
	 */
	public synchronized void incrementPatronInfoUpdateCount(int sourceNum, String searchGroup) {
	
		Calendar now = Calendar.getInstance();
		
		int curHour = now.get(Calendar.HOUR_OF_DAY);
		int curYear = now.get(Calendar.YEAR);			
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		
		SessionStatisticsValue tmpValue;
		
		String statsKey = new StringBuffer().append(curYear).append(":").append(curMonth).append(":").append(curDayOfMonth).append(":").append(curHour).append(":").append(sourceNum).append(":").append(searchGroup).toString();
		if (((tmpValue = (SessionStatisticsValue)m_currentSessionStats.get(statsKey)) == null)) {
		
			// create a new entry for the hour
			SessionStatisticsValue statsValue = new SessionStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, sourceNum, searchGroup, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			statsValue.setPInfoUpdateCount(1);
			m_currentSessionStats.put(statsKey, statsValue);
			
		} else {
		
			// increment the hit count for the current hour
			tmpValue.setPInfoUpdateCount(tmpValue.getPInfoUpdateCount() + 1);
			
		} // end if
		
	} // end incrementPatronInfoUpdateCount()
		
	/**
	 * Raises the request counter of the bucket for the current hour, source and group.
	 */
	public synchronized void incrementRequestCount(int sourceNum, String searchGroup) {
	
		Calendar now = Calendar.getInstance();
		
		int curHour = now.get(Calendar.HOUR_OF_DAY);
		int curYear = now.get(Calendar.YEAR);			
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		
		SessionStatisticsValue tmpValue;
		
		String statsKey = new StringBuffer().append(curYear).append(":").append(curMonth).append(":").append(curDayOfMonth).append(":").append(curHour).append(":").append(sourceNum).append(":").append(searchGroup).toString();
		if (((tmpValue = (SessionStatisticsValue)m_currentSessionStats.get(statsKey)) == null)) {
		
			// create a new entry for the hour
			SessionStatisticsValue statsValue = new SessionStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, sourceNum, searchGroup, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			statsValue.setRequestCount(1);
			m_currentSessionStats.put(statsKey, statsValue);
			
		} else {
		
			// increment the hit count for the current hour
			tmpValue.setRequestCount(tmpValue.getRequestCount() + 1);
			
		} // end if
		
	} // end incrementRequestCount()

	/**
	 * Raises the CSA request counter of the current hour's bucket.
	 */
	public synchronized void incrementCsaRequestCount(int sourceNum, String searchGroup) {
	
		Calendar now = Calendar.getInstance();
		
		int curHour = now.get(Calendar.HOUR_OF_DAY);
		int curYear = now.get(Calendar.YEAR);			
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		
		SessionStatisticsValue tmpValue;
		
		String statsKey = new StringBuffer().append(curYear).append(":").append(curMonth).append(":").append(curDayOfMonth).append(":").append(curHour).append(":").append(sourceNum).append(":").append(searchGroup).toString();
		if (((tmpValue = (SessionStatisticsValue)m_currentSessionStats.get(statsKey)) == null)) {
		
			// create a new entry for the hour
			SessionStatisticsValue statsValue = new SessionStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, sourceNum, searchGroup, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			statsValue.setCsaRequestCount(1);
			m_currentSessionStats.put(statsKey, statsValue);
			
		} else {
		
			// increment the hit count for the current hour
			tmpValue.setCsaRequestCount(tmpValue.getCsaRequestCount() + 1);
			
		} // end if
		
	} // end incrementCsaRequestCount()
	
	/**
	 * Unlike the other increments this adds the given amount instead of 1: a new bucket created
	 * with 3 holds 3, and a later call with 2 makes it 5. A zero amount still creates a bucket
	 * that the next save writes.
	 */
	public synchronized void incrementRenewalCount(int sourceNum, String searchGroup, int renewalCount) {
	
		Calendar now = Calendar.getInstance();
		
		int curHour = now.get(Calendar.HOUR_OF_DAY);
		int curYear = now.get(Calendar.YEAR);			
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		
		SessionStatisticsValue tmpValue;
		
		String statsKey = new StringBuffer().append(curYear).append(":").append(curMonth).append(":").append(curDayOfMonth).append(":").append(curHour).append(":").append(sourceNum).append(":").append(searchGroup).toString();
		if (((tmpValue = (SessionStatisticsValue)m_currentSessionStats.get(statsKey)) == null)) {
		
			// create a new entry for the hour
			SessionStatisticsValue statsValue = new SessionStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, sourceNum, searchGroup, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			// The new bucket takes the caller's amount directly, not 1.
			statsValue.setRenewalCount(renewalCount);
			m_currentSessionStats.put(statsKey, statsValue);
			
		} else {
		
			// add the renewals to the count for the current hour
			tmpValue.setRenewalCount(tmpValue.getRenewalCount() + renewalCount);
			
		} // end if
		
	} // end incrementRenewalCount()	

	/**
	 * Raises the use counter of the bucket for this hour, source and group.
	 */
	public synchronized void incrementUseCount(int sourceNum, String searchGroup) {
	
		Calendar now = Calendar.getInstance();
		
		int curHour = now.get(Calendar.HOUR_OF_DAY);
		int curYear = now.get(Calendar.YEAR);			
		int curMonth = now.get(Calendar.MONTH);
		int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
		
		SessionStatisticsValue tmpValue;
		
		String statsKey = new StringBuffer().append(curYear).append(":").append(curMonth).append(":").append(curDayOfMonth).append(":").append(curHour).append(":").append(sourceNum).append(":").append(searchGroup).toString();
		if (((tmpValue = (SessionStatisticsValue)m_currentSessionStats.get(statsKey)) == null)) {
		
			// create a new entry for the hour
			SessionStatisticsValue statsValue = new SessionStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, sourceNum, searchGroup, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			statsValue.setUseCount(1);
			m_currentSessionStats.put(statsKey, statsValue);
			
		} else {
		
			// increment the hit count for the current hour
			tmpValue.setUseCount(tmpValue.getUseCount() + 1);
			
		} // end if
		
	} // end incrementUseCount()
	
	/**
	 * Returns nothing and catches every Exception, so callers learn of failures only through the
	 * log; the force argument is not read in this body.
	 */
	public void saveStatistics(boolean force) {
		
		// Raised before the lock is taken, so isSaveInProgress already reports true while this
		// thread waits for the monitor.
		m_saveInProgress = true;

		try {
		
			// get ready for the next group of metrics
			synchronized (this) {
			m_savableSessionStats = new HashMap(m_currentSessionStats);
			// The buckets are handed off, under the increments' lock, before any database work
			// starts, so counts recorded during the save land in a fresh map. Buckets in the
			// handed-off batch that are not written are not put back for the next save.
			m_currentSessionStats = new HashMap();
			}
			
			// With no buckets recorded since the last save, no DBConnection is created and no
			// statement is prepared.
			if (m_savableSessionStats.isEmpty() == false) {
			
				PreparedStatement updateStmt = null;
				PreparedStatement insertStmt = null; 
				// Iterating the batch outside the lock is possible because increments now write
				// only to the fresh live map.
				Iterator iter = m_savableSessionStats.entrySet().iterator();
				// Column order matches parameter indexes 1 to 14 set below: the four key columns
				// first, then the ten counters.
				String insertSql = "insert into STAT_SESSION (STAT_DATE, STAT_HOUR, SOURCE_NUM, SEARCH_GROUP, KEYWORD_SEARCH_COUNT, BROWSE_SEARCH_COUNT, COMPLEX_SEARCH_COUNT, BROADCAST_SEARCH_COUNT, PE_ACCESS_COUNT, P_INFO_UPDATE_COUNT, REQUEST_COUNT, CSA_REQUEST_COUNT, RENEWAL_COUNT, USE_COUNT) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				// Adds the bucket's counts to the stored row rather than overwriting it;
				// parameters 1 to 10 are the counters and 11 to 14 identify the row by date, hour,
				// source and group.
				String updateSql = "update STAT_SESSION set KEYWORD_SEARCH_COUNT=KEYWORD_SEARCH_COUNT+?, BROWSE_SEARCH_COUNT=BROWSE_SEARCH_COUNT+?, COMPLEX_SEARCH_COUNT=COMPLEX_SEARCH_COUNT+?, BROADCAST_SEARCH_COUNT=BROADCAST_SEARCH_COUNT+?, PE_ACCESS_COUNT=PE_ACCESS_COUNT+?, P_INFO_UPDATE_COUNT=P_INFO_UPDATE_COUNT+?, REQUEST_COUNT=REQUEST_COUNT+?, CSA_REQUEST_COUNT=CSA_REQUEST_COUNT+?, RENEWAL_COUNT=RENEWAL_COUNT+?, USE_COUNT=USE_COUNT+? where STAT_DATE=? and STAT_HOUR=? and SOURCE_NUM=? and SEARCH_GROUP=?";
				
				DBConnection dbConnPool = null;
				Connection conn = null;
		 
				try {
				
					// get a connection to the database
					dbConnPool = new DBConnection(m_pool);
					conn = dbConnPool.getDBConnection();	
		
					// Both statements are prepared once and reused for every bucket, with
					// parameters overwritten on each pass.
					insertStmt = conn.prepareStatement(insertSql);
					updateStmt = conn.prepareStatement(updateSql);
					
					// loop through the collected values and insert each one
					while (iter.hasNext()) {
					
						Map.Entry entry = (Map.Entry)iter.next();
						SessionStatisticsValue curValue = (SessionStatisticsValue)entry.getValue();
						
						// Each bucket has its own try, so a failure on one bucket does not stop
						// the loop over the rest.
						try {
						
							// The java.sql.Date(int, int, int) constructor takes the year minus
							// 1900 and a zero-based month, which matches the stored Calendar
							// values, so a stored year of 1900 + n is passed as n.
							insertStmt.setDate(1, new Date(curValue.getStatYear() - 1900, curValue.getStatMonth(), curValue.getStatDayOfMonth()));
							insertStmt.setInt(2, curValue.getStatHour());
							insertStmt.setInt(3, curValue.getSourceNum());
							insertStmt.setString(4, curValue.getSearchGroup());
							insertStmt.setInt(5, curValue.getKeywordSearchCount());
							insertStmt.setInt(6, curValue.getBrowseSearchCount());
							insertStmt.setInt(7, curValue.getComplexSearchCount());
							insertStmt.setInt(8, curValue.getBroadcastSearchCount());
							insertStmt.setInt(9, curValue.getPeAccessCount());
							insertStmt.setInt(10, curValue.getPInfoUpdateCount());
							insertStmt.setInt(11, curValue.getRequestCount());
							insertStmt.setInt(12, curValue.getCsaRequestCount());
							insertStmt.setInt(13, curValue.getRenewalCount());
							insertStmt.setInt(14, curValue.getUseCount());
							// Any exception from the insert, such as a conflict with a row already
							// written for this hour, sends the bucket to the update path.
							insertStmt.executeUpdate();
						
						} catch (Exception ee) {
						
							// insert failed, perform an update
							try {
							
								// The counters go in the same order as in the insert, but here
								// they come first and the key fields come last.
								updateStmt.setInt(1, curValue.getKeywordSearchCount());
								updateStmt.setInt(2, curValue.getBrowseSearchCount());
								updateStmt.setInt(3, curValue.getComplexSearchCount());
								updateStmt.setInt(4, curValue.getBroadcastSearchCount());
								updateStmt.setInt(5, curValue.getPeAccessCount());
								updateStmt.setInt(6, curValue.getPInfoUpdateCount());
								updateStmt.setInt(7, curValue.getRequestCount());
								updateStmt.setInt(8, curValue.getCsaRequestCount());
								updateStmt.setInt(9, curValue.getRenewalCount());
								updateStmt.setInt(10, curValue.getUseCount());
								updateStmt.setDate(11, new Date(curValue.getStatYear() - 1900, curValue.getStatMonth(), curValue.getStatDayOfMonth()));
								updateStmt.setInt(12, curValue.getStatHour());
								updateStmt.setInt(13, curValue.getSourceNum());
								updateStmt.setString(14, curValue.getSearchGroup());
								// The affected-row count is not checked, so an update that matches
								// no row ends without a log entry.
								updateStmt.executeUpdate();
								
							} catch (Exception eee) {
							
								// insert AND update have failed
								Log.msg('e', "SessionStatistics.saveStatistics()", "", eee.getMessage());
							
								// The message identifies the row only by day, hour, source and
								// group, without year or month.
								Log.msg('e', "SessionStatistics.saveStatistics()", "", "Unable to update row: " + curValue.getStatDayOfMonth() + " " + curValue.getStatHour() + " " + curValue.getSourceNum() + " " + curValue.getSearchGroup() + ".");
								
							} // end try
							
						} // end try
						
					} // end while
				
				} catch (Exception e) {
				
					// A failure while creating the connection or preparing either statement lands
					// here, so none of this batch reaches the table.
					Log.msg('e', "SessionStatistics.saveStatistics()", "", e.getMessage());
					Log.msg('e', "SessionStatistics.saveStatistics()", "", "Unable to save statistics to STAT_SESSION table.");
				
				} finally {
				
					// The statements are closed before the connection is released, and their close
					// errors are ignored so that the release below still runs.
					try {
				
						if(updateStmt != null)
							updateStmt.close();
						if(insertStmt != null)
							insertStmt.close();
						
					} catch (Exception sqle) {} // eat the error
					
					try {
					
						// closeDBConnection runs whenever DBConnection was constructed, even if
						// getDBConnection failed and conn is still null.
						if(dbConnPool != null)
							dbConnPool.closeDBConnection(conn);
						
					} catch (Exception ee) {} // eat the error
					
				} // end try
			
			} // end if
			
		} catch (Exception ee) {
		
			// The outermost catch keeps exceptions out of callers; Errors, which are not
			// Exceptions, still propagate after the finally block.
			Log.msg('e', "SessionStatistics.saveStatistics()", "", ee.getMessage());
			Log.msg('e', "SessionStatistics.saveStatistics()", "", "Error saving statistics to STAT_SESSION table.");
			
		} finally {
		
			// Cleared on every exit path, whether the batch was written, partly written or empty.
			m_saveInProgress = false;
			
		} // end try
		
	} // end saveStatistics()
		 
	/**
	 * One bucket: the key fields that identify a STAT_SESSION row, plus ten int counters. It is
	 * mutated under the outer lock by the increments and read without a lock once it belongs to a
	 * save batch.
	 */
	class SessionStatisticsValue {
	
		private int statYear;
		private int statMonth;
		private int statDayOfMonth;
		private int statHour;
		private int sourceNum;
		private String searchGroup;
		/**
		 * The counters are plain int, so a value raised past Integer.MAX_VALUE wraps to negative,
		 * and that value is written as is.
		 */
		private int keywordSearchCount;
		private int browseSearchCount;	
		private int complexSearchCount;
		private int broadcastSearchCount;	
		private int peAccessCount;
		private int pInfoUpdateCount;	
		private int requestCount;
		private int csaRequestCount;
		private int renewalCount;
		private int useCount;
		
		/**
		 * Arguments run through the key fields and then the ten counters, in the same order as the
		 * insert columns; the increments always pass zeros for the counters.
		 */
		SessionStatisticsValue(int statYear, int statMonth, int statDayOfMonth, int statHour, int sourceNum, String searchGroup, int keywordSearchCount, int browseSearchCount, int complexSearchCount, int broadcastSearchCount, int peAccessCount, int pInfoUpdateCount, int requestCount, int csaRequestCount, int renewalCount, int useCount) {
	
			this.statYear = statYear;
			this.statMonth = statMonth;
			this.statDayOfMonth = statDayOfMonth;
			this.statHour = statHour;
			this.sourceNum = sourceNum;
			this.searchGroup = searchGroup;
			this.keywordSearchCount = keywordSearchCount;
			this.browseSearchCount = browseSearchCount;
			this.complexSearchCount = complexSearchCount;
			this.broadcastSearchCount = broadcastSearchCount;
			this.peAccessCount = peAccessCount;
			this.pInfoUpdateCount = pInfoUpdateCount;
			this.requestCount = requestCount;
			this.csaRequestCount = csaRequestCount;
			this.renewalCount = renewalCount;
			this.useCount = useCount;		
		
		} // end constructor
		
		/**
		 * The year is kept as a full Calendar year, and 1900 is subtracted only when the SQL date
		 * is built.
		 */
		public int getStatYear() {
		
			return this.statYear;
		
		} // end getStatYear()
		
		public void setStatYear(int statYear) {
		
			this.statYear = statYear;
		
		} // end setStatYear()
		
		/**
		 * Zero based as returned by Calendar.MONTH, with January as 0.
		 */
		public int getStatMonth() {
		
			return this.statMonth;
		
		} // end getStatMonth()
		
		public void setStatMonth(int statMonth) {
		
			this.statMonth = statMonth;
		
		} // end setStatMonth()
		
		public int getStatDayOfMonth() {
		
			return this.statDayOfMonth;
		
		} // end getStatDayOfMonth()
		
		public void setStatDayOfMonth(int statDayOfMonth) {
		
			this.statDayOfMonth = statDayOfMonth;
		
		} // end setStatDayOfMonth()
		
		/**
		 * Hour of day from 0 to 23, as given by Calendar.HOUR_OF_DAY.
		 */
		public int getStatHour() {
		
			return this.statHour;
		
		} // end getStatHour()
		
		public void setStatHour(int statHour) {
		
			this.statHour = statHour;
				
		} // end setStatHour()
		
		public int getSourceNum() {
		
			return this.sourceNum;
		
		} // end getSourceNum()
		
		public void setSourceNum(int sourceNum) {
		
			this.sourceNum = sourceNum;
		
		} // end setSourceNum()
		
		/**
		 * May be null, since the increment methods pass the caller's group through unchanged.
		 */
		public String getSearchGroup() {
		
			return this.searchGroup;
		
		} // end getSearchGroup()
		
		public void setSearchGroup(String searchGroup) {
		
			this.searchGroup = searchGroup;
				
		} // end setSearchGroup()
		
		public int getKeywordSearchCount() {
		
			return this.keywordSearchCount;
		
		} // end getKeywordSearchCount()
		
		public void setKeywordSearchCount(int keywordSearchCount) {
		
			this.keywordSearchCount = keywordSearchCount;
				
		} // end setKeywordSearchCount()
		
		public int getBrowseSearchCount() {
		
			return this.browseSearchCount;
		
		} // end getBrowseSearchCount()
		
		public void setBrowseSearchCount(int browseSearchCount) {
		
			this.browseSearchCount = browseSearchCount;
				
		} // end setBrowseSearchCount()
		
		public int getComplexSearchCount() {
		
			return this.complexSearchCount;
		
		} // end getComplexSearchCount()
		
		public void setComplexSearchCount(int complexSearchCount) {
		
			this.complexSearchCount = complexSearchCount;
				
		} // end setComplexSearchCount()
		
		public int getBroadcastSearchCount() {
		
			return this.broadcastSearchCount;
		
		} // end getBroadcastSearchCount()
		
		public void setBroadcastSearchCount(int broadcastSearchCount) {
		
			this.broadcastSearchCount = broadcastSearchCount;
				
		} // end setBroadcastSearchCount()
		
		public int getPeAccessCount() {
		
			return this.peAccessCount;
		
		} // end getPeAccessCount()
		
		public void setPeAccessCount(int peAccessCount) {
		
			this.peAccessCount = peAccessCount;
				
		} // end setPeAccessCount()
		
		/**
		 * Backs incrementPatronInfoUpdateCount and the P_INFO_UPDATE_COUNT column.
		 */
		public int getPInfoUpdateCount() {
		
			return this.pInfoUpdateCount;
		
		} // end getPInfoUpdateCount()
		
		public void setPInfoUpdateCount(int pInfoUpdateCount) {
		
			this.pInfoUpdateCount = pInfoUpdateCount;
				
		} // end setPInfoUpdateCount()
		
		public int getRequestCount() {
		
			return this.requestCount;
		
		} // end getRequestCount()
		
		public void setRequestCount(int requestCount) {
		
			this.requestCount = requestCount;
				
		} // end setRequestCount()

		public int getCsaRequestCount() {
		
			return this.csaRequestCount;
		
		} // end getCsaRequestCount()
		
		public void setCsaRequestCount(int csaRequestCount) {
		
			this.csaRequestCount = csaRequestCount;
				
		} // end setCsaRequestCount()	
		
		/**
		 * Unlike the other counters this grows by caller-supplied amounts, which may be zero or
		 * negative.
		 */
		public int getRenewalCount() {
		
			return this.renewalCount;
		
		} // end getRenewalCount()
		
		public void setRenewalCount(int renewalCount) {
		
			this.renewalCount = renewalCount;
				
		} // end setRenewalCount()
		
		public int getUseCount() {
		
			return this.useCount;
		
		} // end getUseCount()
		
		/**
		 * Setters replace the value outright; the increment methods read the current value first
		 * and write back the sum.
		 */
		public void setUseCount(int useCount) {
		
			this.useCount = useCount;
				
		} // end setUseCount()
		
	} // end SessionStatisticsValue class
	
} // end SessionStatistics class

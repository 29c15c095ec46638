/*
 * Keeps hourly access counts per btype code, source number and search group in memory, keyed by
 * local date and hour, and flushes them to the STAT_BTYPE table. incrementBtypeAccess updates the
 * live map under the object's lock; saveStatistics takes the same lock only to swap that map for
 * an empty one, then writes the snapshot over its own connection. Each snapshot entry is tried as
 * an insert and, when the insert throws, added to the existing row's PE_ACCESS_COUNT by an update.
 * isSaveInProgress reports whether a save is running.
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

class BtypeStatistics implements Serializable {

  /**
   * Live counters keyed by the colon-joined date, hour, btype code, source and group string; a new
   * empty map is put here at the start of each save.
   */
  private HashMap m_currentBtypetStats = new HashMap();

  /**
   * Holds the snapshot being written; rebuilt on each save and never merged back into the live
   * map.
   */
  private HashMap m_savableBtypeStats = new HashMap();

  /**
   * Pool name passed to DBConnection when a save opens its connection.
   */
  private String m_pool;

  /**
   * Raised on entry to saveStatistics and cleared in its finally block; not guarded by the
   * object's lock.
   */
  private boolean m_saveInProgress;

  public boolean isSaveInProgress() {
    return m_saveInProgress;
  }

  public BtypeStatistics(String pool) {
    m_pool = pool;
    m_saveInProgress = false;
  }

  /**
   * Example: accesses with btype code "X", source 3 and group "G" in the same hour share one key,
   * and the third of them leaves count 3; once the hour changes, a new key starts again at 1.
   */
  public synchronized void incrementBtypeAccess(int sourceNum, String searchGroup, String btypeCode) {
    Calendar now = Calendar.getInstance();
    int curHour = now.get(Calendar.HOUR_OF_DAY);
    int curYear = now.get(Calendar.YEAR);
    // Month stays zero-based as Calendar gives it; the java.sql.Date constructor used when saving
    // expects that form.
    int curMonth = now.get(Calendar.MONTH);
    int curDayOfMonth = now.get(Calendar.DATE);

    String statsKey = curYear + ":" + curMonth + ":" + curDayOfMonth + ":" + curHour + ":" + btypeCode + ":"
        + sourceNum + ":" + searchGroup;

    BtypeStatisticsValue tmpValue = (BtypeStatisticsValue) m_currentBtypetStats.get(statsKey);

    if (tmpValue == null) // no value yet
    {
      // Built with count 0 and then set to 1, so a new entry records this first access.
      BtypeStatisticsValue statsValue = new BtypeStatisticsValue(curYear, curMonth, curDayOfMonth, curHour, btypeCode,
          sourceNum, searchGroup, 0);
      statsValue.setCount(1);

      m_currentBtypetStats.put(statsKey, statsValue);
    }
    else
    // get the existing value and increment it
    {
      tmpValue.setCount(tmpValue.getCount() + 1);
    }

  }

  public void saveStatistics(boolean force) {
    m_saveInProgress = true;
    try {
      // copy the current to the temp holding place, and replace the original
      // with a new HashMap.
      synchronized (this) {
        // The copy and reset happen together under the lock, so each increment lands in exactly
        // one snapshot; the database work below runs without the lock and does not block
        // incrementBtypeAccess.
        m_savableBtypeStats = new HashMap(m_currentBtypetStats);
        m_currentBtypetStats = new HashMap();
      }

      // An empty snapshot returns before any connection is opened; the outer finally clears the
      // flag as well.
      if (m_savableBtypeStats.isEmpty()) {
        m_saveInProgress = false;
        return;
      }

      PreparedStatement updateStmt = null;
      PreparedStatement insertStmt = null;

      Iterator i = m_savableBtypeStats.entrySet().iterator();

      String insertSql = "insert into STAT_BTYPE (STAT_DATE, STAT_HOUR, BTYPE_XCODE, "
          + "SOURCE_NUM, SEARCH_GROUP, PE_ACCESS_COUNT) values (?, ?, ?, ?, ?, ?)";
      // The update adds the snapshot count onto PE_ACCESS_COUNT, so several saves in one hour sum
      // up; the count is parameter 1 here but parameter 6 in the insert.
      String updateSql = "update STAT_BTYPE set PE_ACCESS_COUNT=PE_ACCESS_COUNT + ? where "
          + "STAT_DATE=? and STAT_HOUR=? and BTYPE_XCODE=? and SOURCE_NUM=? and "
          + "SEARCH_GROUP=? ";

      DBConnection dbConnPool = null;
      Connection conn = null;

      try {
        dbConnPool = new DBConnection(m_pool);
        conn = dbConnPool.getDBConnection();

        // Both statements are prepared once per save and rebound for each entry.
        insertStmt = conn.prepareStatement(insertSql);
        updateStmt = conn.prepareStatement(updateSql);

        while (i.hasNext()) {
          Map.Entry entry = (Map.Entry) i.next();
          BtypeStatisticsValue curValue = (BtypeStatisticsValue) entry.getValue();
          try {
            // Year minus 1900 and the zero-based month are what this deprecated Date constructor
            // takes, so the stored Calendar fields pass straight through.
            insertStmt.setDate(1, new java.sql.Date(curValue.getStatYear() - 1900, curValue.getStatMonth(), curValue
                .getStatDayOfMonth()));
            insertStmt.setInt(2, curValue.getStatHour());
            insertStmt.setString(3, curValue.getBtypeCode());
            insertStmt.setInt(4, curValue.getSourceNum());
            insertStmt.setString(5, curValue.getSearchGroup());
            insertStmt.setInt(6, curValue.getCount());

            insertStmt.executeUpdate();
          }
          catch (Exception e) {
            // couldn't add, try updating instead
            try {
              // Reached on any insert exception, such as a row already present for this key and
              // hour; if the update fails too, the entry is logged with its key fields and count
              // and then dropped.
              updateStmt.setInt(1, curValue.getCount());
              updateStmt.setDate(2, new java.sql.Date(curValue.getStatYear() - 1900, curValue.getStatMonth(),
                  curValue.getStatDayOfMonth()));
              updateStmt.setInt(3, curValue.getStatHour());
              updateStmt.setString(4, curValue.getBtypeCode());
              updateStmt.setInt(5, curValue.getSourceNum());
              updateStmt.setString(6, curValue.getSearchGroup());

              updateStmt.executeUpdate();
            }
            catch (Exception ex) {
              Log.msg('e', "BtypeStatistics.saveStatistics()", "", ex.getMessage());
              Log.msg('e', "BtypeStatistics.saveStatistics()", "", "Unable to update row: " + curValue.getStatYear()
                  + " " + curValue.getStatMonth() + " " + curValue.getStatDayOfMonth() + " " + curValue.getStatHour()
                  + " " + curValue.getBtypeCode() + " " + curValue.getSourceNum() + " " + curValue.getSearchGroup()
                  + ".  Value = " + curValue.getCount());

            }
          }
        }
      }
      catch (Exception e) {
        // Failure to get the pool, connection or statements lands here; the whole snapshot is then
        // discarded with no retry.
        Log.msg('e', "BtypeStatistics.saveStatistics()", "", e.getMessage());
        Log.msg('e', "BtypeStatistics.saveStatistics()", "", "Unable to save statistics to STAT_BTYPE table.");
      }
      finally {

        // Statements are closed before the connection goes back through closeDBConnection, each
        // step ignoring its own errors.
        try {
          if (updateStmt != null)
            updateStmt.close();
          if (insertStmt != null)
            insertStmt.close();
        }
        catch (Exception sqle) {
          // do nothing
        }

        try {
          if (dbConnPool != null)
            dbConnPool.closeDBConnection(conn);
        }
        catch (Exception e) {
          // do nothing
        }
      }
    }
    catch (Exception ee) {
      Log.msg('e', "BtypeStatistics.saveStatistics()", "", ee.getMessage());
      Log.msg('e', "BtypeStatistics.saveStatistics()", "", "Error saving statistics to STAT_BTYPE table.");
    }
    finally {
      // Runs on every path out of the method, so the flag never stays set after a save.
      m_saveInProgress = false;
    }
  }

  /**
   * One row's worth of key fields, kept exactly as Calendar returned them, plus the count that
   * incrementBtypeAccess raises in place.
   */
  class BtypeStatisticsValue {
    private int statYear;

    private int statMonth;

    private int statDayOfMonth;

    private int statHour;

    private String btypeCode;

    private int sourceNum;

    private String searchGroup;

    private int count;

    BtypeStatisticsValue(int statYear, int statMonth, int statDayOfMonth, int statHour, String btypeCode,
        int sourceNum, String searchGroup, int count) {
      this.statYear = statYear;
      this.statMonth = statMonth;
      this.statDayOfMonth = statDayOfMonth;
      this.statHour = statHour;
      this.btypeCode = btypeCode;
      this.sourceNum = sourceNum;
      this.searchGroup = searchGroup;
      this.count = count;
    }

    public String getBtypeCode() {
      return btypeCode;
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

package com.quavilor.util.stats;

import com.quavilor.util.Log;
import com.quavilor.util.NonSerializableFactory;

public class StatisticsPublisher
{
    /**
     * Shared by every caller and filled lazily by init from the named registry entry.
     */
    protected static StatisticsListener listener =  null;

    /**
  	 * Flush is used to flush (write) all information buffered for the current 
     * day to the database.  The statistics objects flush themselves on scheduled
     * intervals but this method can be used to force the write
     * outside of that normal interval.  (i.e. on system shutdown when a final
     * write needs to be done)
     */
    public static void flush()
    {
        // init runs outside the try, so a failure there reaches the caller, while listener errors
        // are only logged.
        if(listener == null) 
            init();

        try
        {
            listener.flush();
        }
        catch (Exception e)
        {
            Log.printStackTrace("StatisticsPublisher:flush", e);
        }
    }
    
    /**
     * SendMessage is a generic message call.  The action types are listed below.
     *
     * load - Logs the current system load
     * searchResponseTime - Logs a search response time
     * telnetConnections - Logs the number of telnet connections
     * peakDBAccessTime - Logs a database access time
     * transformationTime - Logs a transformation time
     *
     * @param sAction (load, searchResponseTime, telnetConnections, peakDBAccessTime, transformationTime)
     * @param countOrTime (Count or time value)
     */
    public static void sendMessage(String sAction, int countOrTime)
    {
        if(listener == null) init();

        // Statistics must not break the calling request, so every listener failure is logged and
        // swallowed. The other overloads follow the same rule.
        try
        {
            listener.publish(sAction, countOrTime);
  		}
        catch (Exception e)
        {
            Log.printStackTrace("StatisticsPublisher:sendMessage", e);
        }
    }

    /**
     *  SendMessage is a generic message call.  The action types are listed below.
     *
     *  keywordSearch - Logs details of the keyword search
     *
     * @param sAction (keywordSearch)
     * @param sourceNum (Source Number)
     * @param searchGroup (iPac Group)
     * @param keyword (Keyword)
     * @param searchType (Search Type)
     */
    public static void sendMessage(String sAction, int sourceNum, String searchGroup, String keyword, int searchType)
    {
      if(listener == null) init();

      try
      {
          listener.publish(sAction, sourceNum, searchGroup, keyword, searchType);
      }
      catch (Exception e)
      {
          Log.printStackTrace("StatisticsPublisher:sendMessage", e);
      }
    }

    /**
     * SendMessage is a generic message call.  The action types are listed below.
     *
     *  listSearch - Keeps track of how often browse searches are performed
     *  for each type of browse search.
     *  bTypeAccess - This keeps track of browsers using the btype navigation (ergo, v=n command)
     *
     * @param sAction (listSearch, bTypeAccess)
     * @param sourceNum  (Source Number)
     * @param searchGroup (iPac Group)
     * @param detail (Browse Type)
     */
    public static void sendMessage(String sAction, int sourceNum, String searchGroup, String detail)
    {
        if(listener == null) init();

        try
        {
            listener.publish(sAction, sourceNum, searchGroup, detail);
        }
        catch (Exception e)
        {
            Log.printStackTrace("StatisticsPublisher:sendMessage", e);
        }
    }

    /**
     * SendMessage is a generic message call.  The action types are listed below.
     *
     *  aspect - Logs aspect use on a given page
     *  renewal - Keeps track of renewal access
     * @param sAction (aspect, renewal)
     * @param sourceNum  (Source Number)
     * @param searchGroup (iPac Group)
     * @param count (Page Number or count)
     */
    public static void sendMessage(String sAction, int sourceNum, String searchGroup, int count)
    {
        if(listener == null) init();

        try
        {
            listener.publish(sAction, sourceNum, searchGroup, count);
        }
        catch (Exception e)
        {
            Log.printStackTrace("StatisticsPublisher:sendMessage", e);
        }
    }

    /**
     * SendMessage is a generic message call.  The action types are listed below.
     *
     *  complexSearch - Keeps track of user access to the Complex Search Page
     *  broadcastSearch - Keeps track of broadcast searches
     *  patronAccess - Keeps track of patron info accessed
     *  addHold - Keeps track of request access
     *  addCSARequest - Keeps track of CSA request access
     *  patronInfoUpdate - Keeps track of patron info updates
     *  useCount - Count of the number of Users that we recieve per group index
     *
     * @param sAction Describes the action.  The actions listed above are available
     * @param sourceNum  (Source Number)
     * @param searchGroup (iPac Group)
     */
    public static void sendMessage(String sAction, int sourceNum, String searchGroup)
    {
        if(listener == null) init();

        try
        {
            listener.publish(sAction, sourceNum, searchGroup);
        }
        catch (Exception e)
        {
            Log.printStackTrace("StatisticsPublisher:sendMessage", e);
        }
    }

    /**
     * Initializes the listener
     */
    protected static synchronized void init()
    {
        // Looks up a listener bound under this name first, so callers share one instance and one
        // statistics object.
        listener = (StatisticsListener)NonSerializableFactory.lookup("quavilor.statistics.listener");

        // Nothing is bound yet, so this builds a listener on the "ipac_admin" pool and starts it
        // before binding. Any listener bound here has therefore already been started.
        if (listener == null)
        {
            listener = new StatisticsListener();
            listener.setDataSourceName("ipac_admin");
            listener.startService();
            // A failed rebind is only printed. This class keeps using the new listener, but
            // lookups of the name will not find it.
            try
            {
                NonSerializableFactory.rebind("quavilor.statistics.listener", listener);
        	}
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}

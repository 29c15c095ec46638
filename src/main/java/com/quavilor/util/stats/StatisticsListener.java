/*
 * Dispatches named statistics actions to a single IPACStatistics instance. Each publish overload
 * matches the action string against its own fixed set of names and calls the matching counter or
 * timing method; names it does not recognise are ignored. The instance is created in startService
 * from the data source name, so setDataSourceName must come first, and startService must run
 * before any publish, flush or stopService call.
 */
package com.quavilor.util.stats;

/**
 * StatisticsListener is a wrapper for the Statistics classes.
 */
public class StatisticsListener
{
	/**
	 * Passed to the IPACStatistics constructor and read only when startService creates the
	 * instance, so changing it afterwards does not affect an existing instance.
	 */
	private String m_dataSourceName;

    /**
     * Null until startService runs; every other method dereferences it.
     */
    private IPACStatistics m_stats;

    public StatisticsListener(){}

    public String getName(){ return "iPac2.0 Statistics"; }

    /**
     * Reports completion as soon as m_stats says it is no longer alive.
     */
    public boolean isStatsComplete()
    {
        return (!m_stats.isAlive());
    }

	public void setDataSourceName(String dataSourceName)
	{
	    m_dataSourceName = dataSourceName;    
	}
	
	public void flush()
	{
		m_stats.save();
	}	
	
    /**
     * Per-source, per-group counters. Matching uses equals, so case matters; for example "addHold"
     * is routed to incrementRequestCount and "patronAccess" to incrementPeAccessCount.
     */
    public void publish(String sAction, int sourceNum, String searchGroup)
    {
        if( sAction.equals("complexSearch") )
        {
            m_stats.incrementComplexSearchCount(sourceNum, searchGroup);
        } else if( sAction.equals("broadcastSearch") )
        {
            m_stats.incrementBroadcastSearchCount(sourceNum, searchGroup);
        }else if( sAction.equals("patronAccess") )
        {
            m_stats.incrementPeAccessCount(sourceNum, searchGroup);
        }else if( sAction.equals("patronInfoUpdate") )
        {
            m_stats.incrementPatronInfoUpdateCount(sourceNum, searchGroup);
        }else if( sAction.equals("addHold") )
        {
            m_stats.incrementRequestCount(sourceNum, searchGroup);
        }else if( sAction.equals("addCSARequest") )
        {
            m_stats.incrementCsaRequestCount(sourceNum, searchGroup);
        } else if(sAction.equals("useCount"))
        {
            m_stats.incrementUseCount(sourceNum, searchGroup);
        }
    }

    /**
     * System-wide measurements with no source or group; for example "load" is routed to
     * peakLoadCount and "telnetConnections" to telnetConnectons.
     */
    public void publish(String sAction, int countOrTime)
    {
        if( sAction.equals("load") )
        {
            m_stats.peakLoadCount(countOrTime);
        } else if( sAction.equals("searchResponseTime") )
        {
            m_stats.searchResponseTime(countOrTime);
        } else if( sAction.equals("telnetConnections") )
        {
            m_stats.telnetConnectons(countOrTime);
        } else if (sAction.equals("peakDBAccessTime") )
        {
            m_stats.dbAccessTime(countOrTime);
        } else if (sAction.equals("transformationTime") )
        {
            m_stats.transformationTime(countOrTime);
        }
    }

    /**
     * Only "keywordSearch" is handled; the keyword and search type are passed through unchanged.
     */
    public void publish(String sAction, int sourceNum, String searchGroup, String keyword, int searchType)
    {
        if( sAction.equals("keywordSearch") )
        {
            m_stats.incrementKeywordSearchCount(sourceNum, searchGroup, keyword, searchType);
        }
    }

    /**
     * The detail string is passed through as-is to either the browse-search counter or the
     * btype-access counter.
     */
    public void publish(String sAction, int sourceNum, String searchGroup, String detail)
    {
        if( sAction.equals("listSearch") )
        {
            m_stats.incrementBrowseSearchCount(sourceNum, searchGroup, detail);
        } else if ( sAction.equals("bTypeAccess"))
        {
            m_stats.incrementBtypeAccess(sourceNum, searchGroup, detail);
        }
    }
    
    /**
     * The count is passed through unchanged for both "aspect" and "renewal".
     */
    public void publish(String sAction, int sourceNum, String searchGroup, int count)
    {
        if(sAction.equals("aspect"))
        {
            m_stats.incrementAspectUse(sourceNum, searchGroup, count);
        }
        else if(sAction.equals("renewal"))
        {
            m_stats.incrementRenewalCount(sourceNum, searchGroup, count);
        }
    }

    /**
     * Reuses an existing instance on repeat calls and calls start on it again.
     */
    public void startService()
    {
        if(m_stats == null)
        {
            m_stats = new IPACStatistics(m_dataSourceName);
        }
        m_stats.start();
    }

    /**
     * Performs the same save call as flush.
     */
    public void stopService()
    {
        m_stats.save();
    }
  
    private static String m_topicName;
}

package com.quavilor.util.stats;

import org.jboss.system.ServiceMBean;

/**
 * StatisticsListenerMBean, is the MBean interface for the statistics listener service.
 */
public interface StatisticsListenerMBean extends ServiceMBean
{
	/**
	 * Read only when startService first creates the statistics object; later changes have no
	 * effect there.
	 */
	public void setDataSourceName(String dataSourceName);
}

package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * Represents the AutoUpgradeZipExtract MBean.
 *
 * <p>This interface just defines the attributes added to the generic MBean interface.
 *
 * @see AutoUpgradeZipExtract
 */
public interface AutoUpgradeZipExtractMBean extends ServiceMBean
{

	/**
	 * Properties files merged into the system properties before extraction.
	 */
	public void setLoadPropertiesFileList(String loadPropertiesFileList);

	/**
	 * Archives to extract and their destinations; placeholders are replaced first.
	 */
	public void setExtractList(String extractList);
}

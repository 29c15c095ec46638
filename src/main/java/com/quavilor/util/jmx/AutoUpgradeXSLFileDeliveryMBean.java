/*
 * Declares the attributes the JBoss container can set on AutoUpgradeXSLFileDelivery: the
 * properties file list, the archive list, the database pool name and the write credentials.
 */
package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

public interface AutoUpgradeXSLFileDeliveryMBean extends ServiceMBean {
    
    public void setLoadPropertiesFileList(String loadPropertiesFileList);
    public void setXSLArchive(String xslArchive);
    public void setAdminDatabasePoolName(String adminDatabasePoolName);
    public void setXSLUserName(String xslUserName);
    public void setXSLPassword(String xslPassword);
}

package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * This interface defines an M-Bean service for copying files.
 */
public interface AutoUpgradeCopyFilesMBean extends ServiceMBean {


    /**
     * Set the filesToCopy
     * @param filesToCopy the string corresponding to the files to copy
     */
    void setFilesToCopy(String filesToCopy);


    /**
     * Set the loadPropertiesFileList
     * @param loadPropertiesFileList A string that contains the name of the properties files to load.
     */
    void setLoadPropertiesFileList(String loadPropertiesFileList);
}

package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * This interface defines an M-Bean service for deleting files.
 */
public interface AutoUpgradeDeleteFilesMBean extends ServiceMBean {


    /**
     * Set the deleteFiles
     * @param deleteFiles the string corresponding to the files to delete
     */
    void setDeleteFiles(String deleteFiles);


    /**
     * Set the loadPropertiesFileList
     * @param loadPropertiesFileList A string that contains the name of the properties files to load.
     */
    void setLoadPropertiesFileList(String loadPropertiesFileList);


    /**
     * Set the restart
     * @param restart the true or false string
     */
    void setRestart(String restart);


}

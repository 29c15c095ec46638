package com.quavilor.util.jmx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * This class will just copy files.
 */
public class AutoUpgradeCopyFiles extends ServiceMBeanSupport implements AutoUpgradeCopyFilesMBean {


    /**
     * Logger, created when the service starts.
     */
    protected Logger log = null;

    /**
     * Name of this class. Used to identify the logger.
     */
    protected String CLASS_NAME = "AutoUpgradeCopyFiles";

    /**
     * Holds the contents of the properties files that will be loaded. Comma separated.
     */
    protected String loadPropertiesFileList = "";


    /**
     * The list of files to copy.
     */
    protected String filesToCopy = "";


    /**
     * Starts the M-Bean service.  This method gets the list of files to copy
     * and copies each file. It also writes all the properties from the properties file(s) to the
     * system properties.
     */
    public void startService() {
        // The logger is created on the first start and reused if the service is started again.
        if (log == null) {
            log = Logger.getLogger(CLASS_NAME);
        }
        // Copy the files.
        replaceAllConfigProperties();
        if (copyFiles()) {
            log.info("Successfully copied files");
        }
        else {
            log.error("Failed to copy files");
        }
    }


    /**
     * Stops the M-Bean service. This is paired with the startService() for proper cleanup.
     * This implementation is just stubbed out.
     */
    public void stopService() {
        // Nothing to do here since we contain no data.
    }


    /**
     * Replaces the config properties found in the loadPropertiesFileList.
     */
    protected void replaceAllConfigProperties() {
        // File properties are overlaid with the current system properties, so existing system
        // values win on the same key. The merged set then replaces the system properties for the
        // whole JVM.
        Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);

        // If there are no properties just return.
        if (allSystemProperties == null) {
            return;
        }

        // If the properties have something in it, replace the properties in the file list.
        if (allSystemProperties.size() > 0) {

            // Set the system properties to the ones we loaded.
            allSystemProperties.putAll(System.getProperties());
            System.setProperties(allSystemProperties);

            // Do it for the files to copy
            filesToCopy = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, filesToCopy);
        }
    }


    /**
     * Set the filesToCopy
     * @param filesToCopy the string corresponding to the files to copy
     */
    public void setFilesToCopy(String filesToCopy) {
        this.filesToCopy = filesToCopy;
    }


    /**
     * Set the loadPropertiesFileList
     * @param loadPropertiesFileList the string to set as the list of properties files to load.
     */
    public void setLoadPropertiesFileList(String loadPropertiesFileList) {
        this.loadPropertiesFileList = loadPropertiesFileList;
    }


    /**
     * Copies the configured list of files.
     */
    protected boolean copyFiles() {
        log.info("Starting copy process.");

        // Parse the file list and return a map of the files that need to be copied.
        HashMap filesMap = AutoUpgradeUtil.parseFileList(filesToCopy);

        Set set = filesMap.keySet();
        Object[] o = set.toArray();
        for (int i = 0; i < o.length; i++) {
            String fromFile = (String)o[i];
            String toFile = (String)filesMap.get(fromFile);

            // The originals are kept because conditionalCheck returns null when its condition is
            // met, and the log must still show the name.
            String origToFileName = toFile;    // These are for logging
            String origFromFileName = fromFile; // These are for logging
            try {
                // Handle copying the file.
                toFile = AutoUpgradeUtil.conditionalCheck(toFile);
                if (toFile != null) {
                    fromFile = AutoUpgradeUtil.conditionalCheck(fromFile);
                    if (fromFile != null) {
                        log.info("Copying file '" + fromFile + "' to '" + toFile + "'");
                        AutoUpgradeFile.copy(fromFile, toFile);
                    }
                    else {
                        log.info("Condition '" + origFromFileName + "' was met.  File not copied");
                    }
                }
                else {
                    log.info("Condition '" + origToFileName + "' was met.  File not overwritten");
                }
            }
            catch (IOException ioe) {
                log.warn("Unable to copy '" + fromFile + "' to '" + toFile + "' Reason: " + ioe.getMessage());
            }
            catch (Exception e) {
                log.error("Copy '" + fromFile + "' to '" + toFile + "' failed. Reason: " + e.getMessage());
                // Any other exception stops the remaining copies and makes the method return
                // false.
                return false;
            }
        }


        log.info("Copy file process completed.");
        return true;
    }
}

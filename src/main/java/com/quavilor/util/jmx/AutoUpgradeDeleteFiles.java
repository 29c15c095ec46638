package com.quavilor.util.jmx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * This class will just delete files.
 */
public class AutoUpgradeDeleteFiles extends ServiceMBeanSupport implements AutoUpgradeDeleteFilesMBean {

    /**
     * Logger, created when the service starts.
     */
    protected Logger log = null;

    /**
     * Name of this class. Used to identify the logger.
     */
    protected String CLASS_NAME = "AutoUpgradeDeleteFiles";

    /**
     * The list of files to delete.
     */
    protected String deleteFiles = "";

    /**
     * A flag to determine if we restart the application
     */
    protected String restart = "false";


    /**
     * Holds the contents of the properties files that will be loaded. Comma separated.
     */
    protected String loadPropertiesFileList = "";


    /**
     * Set the deleteFiles
     * @param deleteFiles the string corresponding to the files to delete
     */
    public void setDeleteFiles(String deleteFiles) {
        this.deleteFiles = deleteFiles;
    }


    /**
     * Set the restart
     * @param restart the true or false string
     */
    public void setRestart(String restart) {
        this.restart = restart;
    }


    /**
     * Set the loadPropertiesFileList
     * @param loadPropertiesFileList the string to set as the list of properties files to load.
     */
    public void setLoadPropertiesFileList(String loadPropertiesFileList) {
        this.loadPropertiesFileList = loadPropertiesFileList;
    }


    /**
     * Starts the M-Bean service.  This method gets the list of files to delete
     * and deletes each file. When all done, if restart is set, halts the process.
     */
    public void startService() {
        // The logger is created on the first start and reused if the service is started again.
        if (log == null) {
            log = Logger.getLogger(CLASS_NAME);
        }
        // Delete the files.
        replaceAllConfigProperties();
        // Deletion always reports success, because deleteFiles only ever returns true.
        if (deleteFiles()) {
            log.info("Successfully deleted files");
        }
        else {
            log.error("Deletion of files failed!");
        }
        // Only a case-insensitive "true" triggers a restart, and it happens whatever the deletion
        // outcome.
        if (restart.equalsIgnoreCase("true")) {
            log.info("Restarting application server...please wait");
            // halt skips shutdown hooks and finalization, so pending finalizers are run explicitly
            // before it.
            System.runFinalization();// Run the finalizers.
            // The JVM ends immediately with exit status 2.
            Runtime.getRuntime().halt(2);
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
     * Replaces the config properties found in the properties.
     */
    protected void replaceAllConfigProperties() {
        Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);

        // If there are no properties just return.
        if (allSystemProperties == null) {
            return;
        }

        // If the properties have something in it, replace the properties in the file list.
        if (allSystemProperties.size() > 0) {

            // Set the system properties to the ones we loaded.
            allSystemProperties.putAll(System.getProperties());
            // File properties are overlaid with the current system properties, so existing system
            // values win on the same key. The merged set then replaces the system properties for
            // the whole JVM.
            System.setProperties(allSystemProperties);

            // Do it for the files to delete
            deleteFiles = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, deleteFiles);
        }
    }


    /**
     * Deletes the configured list of files
     */
    protected boolean deleteFiles() {
        // Create a one second delay before deleting.
        try {
            // The one-second pause happens even when the file list is empty, and an interrupt is
            // ignored.
            Thread.currentThread().sleep(1000);
        }
        catch (Exception ignore) {
        }

        // Now delete our files
        ArrayList fileNames = AutoUpgradeUtil.parseSingleFiles(deleteFiles);

        for (int i = 0; i < fileNames.size(); i++) {
            String file = (String)fileNames.get(i);
            String origFileName = file;
            try {
                // A null result means the file's condition was met, and that file is skipped.
                file = AutoUpgradeUtil.conditionalCheck(file);
                if (file != null) {
                    log.info("Deleting file '" + file + "'");
                    AutoUpgradeFile.delete(file);
                    // Create a one half second delay. 
                    try {
                        // Every deletion adds half a second. For example, four deleted files take
                        // at least 1 + 4 × 0.5 = 3 seconds in total.
                        Thread.currentThread().sleep(500);
                    }
                    catch (Exception ignore) {
                    }
                    log.info("'" + file + "' deleted!");
                }
                else {
                    log.info("File not deleted because condition '" + origFileName + "' was met.");
                }
            }
            catch (IOException ioe) {
                log.warn("*********************************************************");
                log.warn("Unable to delete '" + file + "'. Reason: " + ioe.getMessage());
                log.warn("*********************************************************");
            }
            catch (Exception e) {
                log.error("*********************************************************");
                log.error("Delete failed '" + file + "'. Reason: " + e.getMessage());
                log.error("*********************************************************");
            }
        }
        return true;
    }
}

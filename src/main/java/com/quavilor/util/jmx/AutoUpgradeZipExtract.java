package com.quavilor.util.jmx;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipFile;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 *
 * <p>Automatically upgrades applications based on .zip file distributions.
 * This MBean extracts the zip files listed in <code>extractList</code> to their
 * destination paths.
 *
 * <p>Before extracting, the properties from the property files specified in
 * <code>loadPropertiesFileList</code> are merged into the system properties and
 * replaced in <code>extractList</code>.
 *
 * @see AutoUpgradeZip
 * @see AutoUpgradeUtil
 */
public class AutoUpgradeZipExtract extends ServiceMBeanSupport implements AutoUpgradeZipExtractMBean {

    protected Logger log = null;
    protected String CLASS_NAME = AutoUpgradeZipExtract.class.getSimpleName();
    protected String loadPropertiesFileList = "";
    protected String extractList = "";

    public void setLoadPropertiesFileList(String loadPropertiesFileList) {
        this.loadPropertiesFileList = loadPropertiesFileList;
    }

    public void setExtractList(String extractList) {
        this.extractList = extractList;
    }

    public void startService() {

        // The logger is created here only when none has been set, so a logger assigned beforehand
        // is kept.
        if (log == null) {
            log = Logger.getLogger(CLASS_NAME);
        }

        // Placeholders in extractList must be resolved before extractFiles() parses it, otherwise
        // archive names and destinations are used unexpanded.
        replaceAllConfigProperties();

        if (extractFiles()) {
            log.info("Successfully extracted all zip files");
        } else {
            log.error("Failed to extract all zip files!");
        }
    }

    public void stopService() {
    }

    /**
     * Loads the configured properties files, merges them with the system properties and
     * replaces the properties found in the extract list.
     */
    protected void replaceAllConfigProperties() {
        Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);
        if (allSystemProperties == null)
            return;

        // An empty property set leaves both the system properties and extractList unchanged.
        if (allSystemProperties.size() > 0) {
            // Existing system properties are copied over the file values, so a key defined in both
            // keeps its system value.
            allSystemProperties.putAll(System.getProperties());
            System.setProperties(allSystemProperties);
            extractList = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, extractList);
        }
    }

    protected boolean extractFiles() {
        // Keys are archive resource names and values are destination paths; iteration order
        // follows the HashMap, not the list order.
        HashMap filesMap = AutoUpgradeUtil.parseFileList(extractList);
        Set set = filesMap.keySet();
        Object o[] = set.toArray();

        // A null result aborts the whole extraction and reports failure before any archive is
        // touched.
        Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);
        if (allSystemProperties == null)
            return false;

        log.info("Starting zip archive extraction process.");

        for (int i = 0; i < o.length; i++) {
            String zipArchiveName = (String) o[i];
            String destinationPath = (String) filesMap.get(zipArchiveName);
            InputStream in = null;

            try {
                // Archive names are resolved as resources of the thread's context class loader.
                URL url = Thread.currentThread().getContextClassLoader().getResource(zipArchiveName);
                String zipSourceName = AutoUpgradeUtil.getFileFromURL(url);

                // verify that this zip file exists
                if (!new File(zipSourceName).exists())
                {
                    // the zip file isn't on disk: extract it from its containing archive
                    String tmpZipSourceName = AutoUpgradeUtil.getZipFileFromURL(url);

                    // extract the zipArchiveName so that it lands at zipSourceName
                    AutoUpgradeZip.extractSingleFileToDisk(tmpZipSourceName, zipArchiveName, zipSourceName.substring(0, zipSourceName.length() - zipArchiveName.length()));
                }

                log.info("Reading zip file: '" + zipSourceName + "'");
                ZipFile zipFile = new ZipFile(zipSourceName);
                log.info("Extracting '" + zipSourceName + "' to '" + destinationPath + "'");
                // Waits 3 seconds before each archive; an interruption only ends the wait early.
                try {
                    // wait for the file system before extracting
                    Thread.sleep(3000);
                } catch (Exception e) {
                }

                AutoUpgradeZip.extractAllToDisk(zipFile, destinationPath);
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                log.error("Unable to extract '" + zipArchiveName + "' to '" + destinationPath + "'. Reason: " + e.getMessage());
                // The first failing archive stops the loop, so the archives after it are not
                // attempted.
                return false;
            }finally{
            	if (in != null) {
    	    		try {
    					in.close();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    	    	}
            }
        }

        // Reached only when every archive was extracted; an empty extract list also yields true.
        return true;
    }
}

/*
 * Runs as a JBoss service that, on start, copies every .xsl entry of one or more classpath zip
 * archives into target directories through an XSLLoadBalancer. startService calls
 * replaceAllConfigProperties before deliverXSLFiles, so property placeholders in the archive list,
 * pool name and credentials are already substituted when delivery begins. The archive list maps
 * each archive name to a destination directory. Each stylesheet's text also has properties
 * substituted before writeFileGlobal stores it under that directory. The setters receive the MBean
 * attributes that these steps read.
 */
package com.quavilor.util.jmx;

import com.quavilor.hip.xsl.XSLLoadBalancer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

public class AutoUpgradeXSLFileDelivery 
extends ServiceMBeanSupport 
implements AutoUpgradeXSLFileDeliveryMBean {
    
    /**
     * Created lazily in startService, so it stays null until the service starts; deliverXSLFiles
     * and its helpers log through it and depend on that having happened.
     */
    protected Logger log = null;
    protected String CLASS_NAME = "AutoUpgradeXSLFileDelivery";
    /**
     * List of properties files passed to AutoUpgradeUtil.loadPropertiesFiles; it is loaded twice,
     * once to substitute into the configuration strings and once more to substitute into each
     * stylesheet's text.
     */
    protected String loadPropertiesFileList = "";
    /**
     * Parsed by AutoUpgradeUtil.parseFileList into a map whose keys are archive resource names and
     * whose values are destination directories.
     */
    protected String xslArchive = "";
    protected String adminDatabasePoolName = "";
    /**
     * These credentials are sent with every writeFileGlobal call and may hold placeholders that
     * are resolved at start.
     */
    protected String xslUserName = "ipacadmin";
    protected String xslPassword = "PASSWORD_PLACEHOLDER";
    
    public void setLoadPropertiesFileList(String loadPropertiesFileList) {
        this.loadPropertiesFileList = loadPropertiesFileList;
    }
    
    public void setXSLArchive(String xslArchive) {
        this.xslArchive = xslArchive;
    }
    
    public void setAdminDatabasePoolName(String adminDatabasePoolName) {
        this.adminDatabasePoolName = adminDatabasePoolName;
    }
    
    public void setXSLUserName(String xslUserName) {
        this.xslUserName = xslUserName;
    }
    
    public void setXSLPassword(String xslPassword) {
        this.xslPassword = xslPassword;
    }
    
    /**
     * Substitution must run first, because deliverXSLFiles reads the fields it rewrites; a failed
     * delivery is only logged and does not stop the service from starting.
     */
    public void startService() {
        if (log == null) {
            log = Logger.getLogger(CLASS_NAME);
        }
        replaceAllConfigProperties();
        if (deliverXSLFiles()) {
            log.info("Successfully delivery of XSL files");
        }
        else {
            log.error("Delivery of XSL files failed!");
        }
    }
    
    public void stopService() {
    }
    
    /**
     * A null or empty load leaves every field unchanged and does not touch the system properties.
     */
    protected void replaceAllConfigProperties() {
        Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);
        if (allSystemProperties == null) {
            return;
        }
        if (allSystemProperties.size() > 0) {
            // Copying the system properties in after loading means a key present in both keeps the
            // system value.
            allSystemProperties.putAll(System.getProperties());
            // Installing the merged set makes the file-loaded keys visible as system properties
            // for the whole JVM.
            System.setProperties(allSystemProperties);
            xslArchive = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, xslArchive);
            adminDatabasePoolName = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, adminDatabasePoolName);
            xslUserName = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, xslUserName);
            xslPassword = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, xslPassword);
       }
    }
    
    /**
     * Returns true when there is nothing to deliver, or when every archive is processed without a
     * recorded failure. An exception on one entry abandons the rest of that archive and marks the
     * run failed, but the remaining archives are still tried.
     */
    protected boolean deliverXSLFiles() {
        boolean success =true;
        
        HashMap filesMap = AutoUpgradeUtil.parseFileList(xslArchive);
        Set set = filesMap.keySet();
        Object[] keys = set.toArray();
        
        // Stylesheet text is substituted from this freshly loaded set, not from the system
        // properties merged at start.
        Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);
        // This check comes before the empty-list check, so a null load fails delivery even when no
        // archives are configured.
        if (allSystemProperties == null) {
            return false;
        }
        
        if (keys.length == 0) {
            return true;
        }
        
        // Start up a load balancer.
        
        XSLLoadBalancer balancer = null;
        try {
            // One balancer serves all archives, and the outer finally stops it on every exit path,
            // including the early return false.
            balancer = new XSLLoadBalancer(adminDatabasePoolName);
            balancer.start();
       
            for (int i=0; i<keys.length; i++) {
                String xslArchiveName = (String)keys[i];
                String xslDirectoryName = (String)filesMap.get(xslArchiveName);
                xslDirectoryName = AutoUpgradeUtil.cleanPathSeparator(xslDirectoryName);
                // The trailing slash makes directory plus entry name a path under that directory;
                // e.g. "xsl" and "a.xsl" give "xsl/a.xsl".
                if (!xslDirectoryName.endsWith("/")) {
                    xslDirectoryName = xslDirectoryName + "/";
                }
                try {
                    InputStream in = null;
                    try {
                        log.info("Starting XSL file update process.");
                        log.info("Reading xsl archive '" + xslArchiveName + "'");
                        URL url = Thread.currentThread().getContextClassLoader().getResource(xslArchiveName);
                        String zipSourceName = AutoUpgradeUtil.getFileFromURL(url);
                        // If the classpath URL does not map to a file on disk, the archive is
                        // extracted to the path zipSourceName names, then opened from there.
                        if (!(new File(zipSourceName)).exists()) {
                            String tmpZipSourceName = AutoUpgradeUtil.getZipFileFromURL(url);
                            // The target directory is zipSourceName with the archive name cut from
                            // its end, so the extracted file lands exactly at zipSourceName; e.g.
                            // "/srv/tmp/lib/a.zip" minus "lib/a.zip" gives "/srv/tmp/", and the
                            // entry is written to "/srv/tmp/lib/a.zip".
                            AutoUpgradeZip.extractSingleFileToDisk( tmpZipSourceName
                                                        , xslArchiveName
                                                        , zipSourceName.substring(0, zipSourceName.length() - xslArchiveName.length()));
                        }
                        ZipFile zipFile = new ZipFile(zipSourceName);

                        Enumeration enumeration = zipFile.entries();
                        ZipEntry ze = null;
                        while (enumeration.hasMoreElements()) {
                            try {
                                ze = (ZipEntry) enumeration.nextElement();
                                // Only non-directory entries ending in ".xsl" are delivered; all
                                // other entries are skipped without a log line.
                                if (!ze.isDirectory()) {
                                    String zeName = ze.getName();
                                    if (zeName.endsWith(".xsl")) {
                                        // The bytes are decoded with the platform default charset
                                        // before placeholders are replaced.
                                        String xsl = new String(AutoUpgradeZip.readZipFile(zipFile, zeName));
                                        xsl = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, xsl);
                                        // The entry's folder path inside the archive is kept
                                        // beneath the destination directory.
                                        String xslFileName = xslDirectoryName + zeName;
                                        log.info("Saving xsl file " + zeName + " to " + xslFileName);
                                        
                                        // Write out the converted XSL.
                                        if (!writeXSLFile(balancer, xsl, xslFileName)) {
                                            // Ends the whole delivery at once; the outer finally
                                            // still stops the balancer.
                                            return false;
                                        }
                                        else {
                                            try {
                                                // Waits half a second after each successful write
                                                // before handling the next entry.
                                                Thread.sleep(500);
                                            }
                                            catch (Exception e) {
                                                log.error(e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                // A failure on any entry stops reading this archive and marks the
                                // run failed; the loop then moves on to the next archive.
                                e.printStackTrace();
                                success = false;
                                break;
                            }
                        }
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        // Covers errors such as opening the archive itself, after which this
                        // archive is abandoned.
                        success = false;
                    }
                    finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        }
                        catch(IOException ioe) {
                            log.error(ioe.getMessage());
                        }
                    }
                    log.info(xslArchiveName + " file XSL delivery process completed.");
                }
                catch (Exception e) {
                    log.error("Error occured in delivery of XSL: " + e.getMessage());
                    success = false;
                }
            }
            return success;
        }
        catch (Exception e ) {
            // Reached if the balancer cannot be created or started, or if preparing a directory
            // name throws before the per-archive try.
            log.error("Error getting XSLLoadBalancer: " + e.getMessage());
            return false;
        }
        finally {
            if (balancer != null) {
                try {
                    balancer.stopBalancer();
                }
                catch (Throwable t) {
                    log.error(t.getMessage());    
                }
            }    
        }
    }
    
    /**
     * Returns true whenever the write does not throw, so a failure reaches deliverXSLFiles as an
     * exception rather than as false.
     */
    protected boolean writeXSLFile(XSLLoadBalancer balancer, String xsl, String xslFileName) throws Exception {
        try {
            balancer.writeFileGlobal(xslFileName, xsl, xslUserName, xslPassword);
        }
        catch (Exception e) {
            throw e;
        }
        
        return true;
    }
}

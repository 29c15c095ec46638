/*
 * Runs as a JBoss service that, on start, applies XSL stylesheets to XML files on disk and writes
 * each result to a destination file. startService first merges the properties files with the
 * system properties and substitutes into the conversion list. doXSLTTransformation then parses
 * that list into "xmlPath:xslName" keys, each mapped to a destination.
 * AutoUpgradeUtil.conditionalCheck may resolve an XML path or cause its pair to be skipped. The
 * stylesheet is taken from AutoUpgradeUtil.filesReadIn when it is cached there, otherwise from the
 * classpath.
 */
package com.quavilor.util.jmx;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

public class AutoUpgradeXSLTransformer 
extends ServiceMBeanSupport 
implements AutoUpgradeXSLTransformerMBean {

    protected Logger log = null;
    protected String CLASS_NAME = "AutoUpgradeXSLTransformer";
    /**
     * Conversion list: each key is "xmlPath:xslName" and its value is the destination path.
     */
    protected String xmlConversion = "";
    protected String loadPropertiesFileList = "";

    public void setXMLConversion(String xmlConversion) {
        this.xmlConversion = xmlConversion;
    }
    
    public void setLoadPropertiesFileList(String loadPropertiesFileList) {
        this.loadPropertiesFileList = loadPropertiesFileList;
    }
    
    public void startService() {
        if (log == null) {
            log = Logger.getLogger(CLASS_NAME);
        }
        replaceAllConfigProperties();
        if (doXSLTTransformation()) {
            log.info("Successfully transformed files");
        }
        else {
            log.error("Transformation of files failed!");
        }
    }
    
    public void stopService() {
    }

    /**
     * When keys clash, existing system properties win over file values; only xmlConversion is
     * substituted here.
     */
    protected void replaceAllConfigProperties() {
        Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);
        if (allSystemProperties == null) {
            return;
        }
        if (allSystemProperties.size() > 0) {
            allSystemProperties.putAll(System.getProperties());
            System.setProperties(allSystemProperties);
            xmlConversion = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, xmlConversion);
       }
    }
    
    /**
     * Pairs are handled in HashMap key order, which is unspecified. Returns true only if every
     * pair is transformed or skipped. The first invalid key, missing stylesheet, null transform
     * result or thrown error returns false and leaves the later pairs unprocessed.
     */
    protected boolean doXSLTTransformation() {
        // Parse file list where key is XML source to be transformed and 
        // XSL where to transform it. The values contain the destination
        // files.

        HashMap filesMap = AutoUpgradeUtil.parseFileList(xmlConversion);
        Set set = filesMap.keySet();
        Object[] keys = set.toArray();
      
        // Loop thru our conversion list and do the XML transform.           
        for (int i=0; i<keys.length; i++) {
            // XSL Source and XML source to transform.
            String sources =(String)keys[i]; 
            String destination =(String)filesMap.get(keys[i]); 
            // Get each of the source XML and XSL files.
            int pos = sources.lastIndexOf(":");
            // Splitting on the last colon keeps a drive letter in the XML path intact; e.g.
            // "C:/data/in.xml:conv.xsl" gives XML "C:/data/in.xml" and XSL "conv.xsl". A key with
            // no colon is rejected.
            if (pos == -1) {
                log.error("Invalid xml/xsl source: " + sources);
                return false;
            }
            String xmlSource = sources.substring(0, pos);
            String origXmlSource = xmlSource;
            String xslSource = sources.substring(pos + 1);
            InputStream xmlIn = null;
            InputStream xslIn = null;
            try {
                // Evaluate if xmlsource condition was matched.
                xmlSource = AutoUpgradeUtil.conditionalCheck(xmlSource);
                // A null result means the pair is skipped; otherwise the result replaces the XML
                // path, while origXmlSource keeps the raw text for the log.
                if (xmlSource == null) {
                    log.info("Transformation of '" + xslSource + "' skipped because condition '" + origXmlSource +
                             "' was met.");
                    continue;
                }
                // Get the XSL from the classpath, or from the files already read in.
                if (!AutoUpgradeUtil.filesReadIn.containsKey(xslSource)) {
                    xslIn = Thread.currentThread().getContextClassLoader().getResourceAsStream(xslSource);
                }
                else {
                    // Cached stylesheet text is turned back into bytes with the platform default
                    // charset.
                    xslIn = new ByteArrayInputStream(((String)AutoUpgradeUtil.filesReadIn.get(xslSource)).getBytes());
                }
                // Only a classpath miss can produce null here, because getResourceAsStream returns
                // null rather than throwing.
                if (xslIn == null) {
                    log.error("File '" + xslSource + "' does not exist in sar");
                    return false;
                }
                // Get the XML from the file system.
                xmlIn = new FileInputStream(xmlSource);
                // Transform it, and write out.
                log.info("Converting " + xmlSource + " to " + destination + " using " + xslSource);
                AutoUpgradeTransformer t = new AutoUpgradeTransformer();
                StringBuffer sb = t.transform(xmlIn,xslIn,null);
                // A null buffer counts as a failed transform and ends the run.
                if (sb != null)
                    AutoUpgradeFile.write(sb.toString().getBytes(), destination);
                else
                    return false;
            }
            catch (Throwable e) {
                // Catching Throwable means even errors from the transformer end the run with false
                // instead of escaping startService.
                log.error("Error in XSL Transformation: " + e.getMessage());
                e.printStackTrace();
                return false;
            }
            finally {
                try {
                    // Runs on every path, including continue and early returns, so neither stream
                    // is left open.
                    if (xslIn != null)
                        xslIn.close();
                    if (xmlIn != null)
                        xmlIn.close();
                }
                catch(Exception e) {
                    log.error(e.getMessage());
                }
            }
        }

        return true;
    }
 }

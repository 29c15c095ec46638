package com.quavilor.util.jmx;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Installs files packaged in the service archive onto the server. Files common to all platforms
 * are delivered first, followed by the files specific to the current platform.
 */
public class AutoUpgradeInstallFiles extends ServiceMBeanSupport implements
    AutoUpgradeInstallFilesMBean {

  /** Class Logger */
  protected Logger log = null;
  /** Name of this class */
  protected String CLASS_NAME = "AutoUpgradeInstallFiles";
  /** Upgrade target file list that should be delivered for all platforms */
  protected String deliverFileList = "";
  /** Upgrade target file list that should be delivered based on the platform. */
  protected String windowsDeliverFileList = "";
  /** Upgrade target file list that should be delivered based on the platform. */
  protected String unixDeliverFileList = "";
  /** Upgrade target file list that should be delivered based on the platform. */
  private String linuxDeliverFileList = "";
  /** List of .properties files to use for conditional file copies */
  protected String loadPropertiesFileList = "";

  /**
   * Default constructor for this class
   */
  public AutoUpgradeInstallFiles() {
  }

  public void setDeliverFileList(String deliverFileList) {
    this.deliverFileList = deliverFileList;
  }

  public void setWindowsDeliverFileList(String windowsDeliverFileList) {
    this.windowsDeliverFileList = windowsDeliverFileList;
  }

  public void setUnixDeliverFileList(String unixDeliverFileList) {
    this.unixDeliverFileList = unixDeliverFileList;
  }

  public void setLinuxDeliverFileList(String linuxDeliverFileList) {
    this.linuxDeliverFileList = linuxDeliverFileList;
  }

  public void setLoadPropertiesFileList(String loadPropertiesFileList) {
    this.loadPropertiesFileList = loadPropertiesFileList;
  }

  /**
   * Called by the server to start this instance
   */
  public void startService() {
    // The logger is created on first start, before any method that logs.
    if (log == null)
      log = Logger.getLogger(CLASS_NAME);

    // Placeholders in the file lists are resolved before any list is parsed.
    replaceAllConfigProperties();

    if (this.installNewFiles())
      log.info("Successfully installed files");
    else
      log.error("Installation of files failed!");
  }

  /** Called by the server to stop this instance */
  public void stopService() {
  }

  /**
   * Replace the given properties in the String
   */
  protected void replaceAllConfigProperties() {
    // replace all the properties in all the file lists
    Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);

    // When no properties are loaded (null), the file lists are used exactly as written.
    if (allSystemProperties == null)
      return;

    if (allSystemProperties.size() > 0) {
      // Existing system properties overwrite same-named file keys. The merged set becomes the
      // system properties for everything that runs later.
      allSystemProperties.putAll(System.getProperties());
      System.setProperties(allSystemProperties);

      deliverFileList = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
          deliverFileList);
      windowsDeliverFileList = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
          windowsDeliverFileList);
      unixDeliverFileList = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
          unixDeliverFileList);
      linuxDeliverFileList = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
          linuxDeliverFileList);
    }
  }

  /**
   * Called through the startService method to install all the new files out to the server.
   */
  protected boolean installNewFiles() {
    String platformSpecificFiles = "";

    // Deliver all the files that have to be the same across all
    // of our deployed servers.
    log.info("Installing new files");

    // The common list is installed first. If it fails, no platform-specific files are delivered.
    HashMap fileList = AutoUpgradeUtil.parseFileList(deliverFileList);
    if (this.doFileInstall(fileList) == false) {
      return false;
    }

    // Windows is checked before Linux. Linux servers receive linuxDeliverFileList and never
    // unixDeliverFileList; every other platform gets the Unix list.
    if (AutoUpgradeUtil.isWindowsPlatform()) {
      log.info("Installing Windows specific files");
      platformSpecificFiles = windowsDeliverFileList;
    } else if (AutoUpgradeUtil.isLinuxPlatform()) {
      log.info("Installing Linux specific files");
      platformSpecificFiles = linuxDeliverFileList;
    } else {
      log.info("Installing Unix specific files");
      platformSpecificFiles = unixDeliverFileList;
    }

    fileList = AutoUpgradeUtil.parseFileList(platformSpecificFiles);
    if (this.doFileInstall(fileList) == false) {
      return false;
    }

    return true;
  }

  /**
   * Receive a given hashmap of files that will be installed.
   * 
   * @param fileList map of source file names to target file names
   * @return true if all files were installed or skipped by their condition
   */
  protected boolean doFileInstall(HashMap fileList) {
    InputStream in = null;
    FileOutputStream fos = null;
    String fromFile = "";

    try {
      Set set = fileList.keySet();
      // Keys are source names and values are targets. Because the map is a HashMap, the copy order
      // within one list is not defined.
      Object[] o = set.toArray();

      for (int i = 0; i < o.length; i++) {
        fromFile = (String) o[i];
        String toFile = (String) fileList.get(fromFile);
        // The unsubstituted target is kept for the log message, because conditionalCheck replaces
        // toFile.
        String origToFileName = toFile;

        // Ensure this copy is needed
        toFile = AutoUpgradeUtil.conditionalCheck(toFile);

        // A null from conditionalCheck means the condition was met and this file is skipped. The
        // loop then continues with the next file.
        if (toFile != null) {
          log.info("Installing '" + fromFile + "' to '" + toFile + "'");

          // Has this file have been read into memory yet?
          if (!AutoUpgradeUtil.filesReadIn.containsKey(fromFile)) {
            // get input stream to file
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(fromFile);
          } else {
            // get file from the files already read in
            in = new ByteArrayInputStream(((String) AutoUpgradeUtil.filesReadIn.get(fromFile))
                .getBytes());
          }

          // A missing source aborts the rest of the list. Files already copied in this call stay
          // on disk.
          if (in == null) {
            log.error("File '" + fromFile + "' does not exist in sar");
            return false;
          }

          // Create any path needed for this file.
          AutoUpgradeFile.createDirs(toFile);

          try {
            fos = new FileOutputStream(toFile);
            AutoUpgradeFile.copy(in, fos);
          } catch (IOException ioe) {
            log.error(ioe.getMessage());
            return false;
          } finally {
            // The streams are closed per file inside the loop. An IOException while closing
            // reaches the outer catch and makes the whole install fail.
            if (fos != null)
              fos.close();

            if (in != null)
              in.close();
          }
        } else {
          log.info("File '" + fromFile + "' was not delivered because condition '" + origToFileName
              + "' was met");
        }

      } // end: for (int i = 0; i < o.length; i++) {
      return true;
    } catch (IOException io) {
      log.error("*********************************************************");
      log.error("Unable to deliver new file '" + fromFile + "' Reason: " + io.getMessage());
      log.error("*********************************************************");
      return false;
    } catch (Exception e) {
      log.error("*********************************************************");
      log.error("Error in file delivery '" + fromFile + "' Reason: " + e.getMessage());
      log.error("*********************************************************");
      return false;
    } finally {
      try {
        if (in != null)
          in.close();
      } catch (Exception e) {
        log.error(e.getMessage());
      }
    }
  }
}

package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * Installs files packaged in the service archive onto the server. Files common to all platforms
 * are delivered first, followed by the files specific to the current platform.
 * 
 */
public interface AutoUpgradeInstallFilesMBean extends ServiceMBean {

  /**
   * Comma delimited list of globally delivered files that should be delivered, must be accessible
   * from the classpath. Example: srv/resetPlugin.zip= ${jboss.home}/srv/resetPlugin.zip If there
   * was a resetPlugin.zip file located in your sar file, it would by copied into your
   * "jboss.home/srv" directory.
   */
  public void setDeliverFileList(String deliverFileList);

  /**
   * Same as the 'deliverFileList" attribute, but is a comma delimited list of additional deliverd
   * files for WINDOWS only platforms. <br>
   * Example: windows/globalServerCfg.cfg=${jboss.home}/srv/globalServerCfg.cfg
   */
  public void setWindowsDeliverFileList(String windowsDeliverFileList);

  /**
   * Same as the deliverFileList", but is a comma delimited list of additional deliverd files for
   * UNIX only platforms. <br>
   * Example: unix/runmenu.sh=${jboss.home}/sbin/runmenu.sh
   */
  public void setUnixDeliverFileList(String unixDeliverFileList);

  /**
   * Same as windowsDeliverFileList, but for Linux platforms
   */
  public void setLinuxDeliverFileList(String linuxDeliverFileList);

  /**
   * List of .properties files to use for conditional file copies and to substitute values into
   * the file lists.
   */
  public void setLoadPropertiesFileList(String loadPropertiesFileList);

}

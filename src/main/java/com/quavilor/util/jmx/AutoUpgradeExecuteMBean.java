package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * Provides the ability to execute command line processes.
 * 
 */
public interface AutoUpgradeExecuteMBean extends ServiceMBean {
  /**
   * Name of the Windows platform executable to run.
   */
  public void setWindowsProgramName(String windowsProgramName);

  /**
   * When running on Windows, which program arguments to use
   */
  public void setWindowsProgramArguments(String windowsProgramArguments);

  /**
   * Name of the Unix/Linux platform executable to run.
   */
  public void setUnixProgramName(String unixProgramName);

  /**
   * When running on a Unix/Linux platform, which program arguments to use
   */
  public void setUnixProgramArguments(String unixProgramArguments);

  /**
   * List of .properties files to use to perform substitutions
   */
  public void setLoadPropertiesFileList(String loadPropertiesFileList);

}

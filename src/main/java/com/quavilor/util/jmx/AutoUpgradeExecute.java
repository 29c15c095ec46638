package com.quavilor.util.jmx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Provides the ability to execute command line processes.
 */
public class AutoUpgradeExecute extends ServiceMBeanSupport implements AutoUpgradeExecuteMBean {

  /** Tracks if any errors happen in the process. */
  public boolean hasError = false;
  /** Class Logger */
  protected Logger log = null;
  /** Name of this class */
  protected String CLASS_NAME = "AutoUpgradeExecute";
  /** Name of the Windows platform executable to run */
  protected String windowsProgramName = "";
  /** When running on Windows, which program arguments to use */
  protected String windowsProgramArguments = "";
  /** Name of the Unix/Linux platform executable to run */
  protected String unixProgramName = "";
  /** When running on a Unix/Linux platform, which program arguments to use */
  protected String unixProgramArguments = "";
  /** List of .properties files to use for property substitutions */
  protected String loadPropertiesFileList = "";

  /** Default constructor for this class */
  public AutoUpgradeExecute() {
  }

  public void setWindowsProgramName(String windowsProgramName) {
    this.windowsProgramName = windowsProgramName;
  }

  public void setWindowsProgramArguments(String windowsProgramArguments) {
    this.windowsProgramArguments = windowsProgramArguments;
  }

  public void setUnixProgramName(String unixProgramName) {
    this.unixProgramName = unixProgramName;
  }

  public void setUnixProgramArguments(String unixProgramArguments) {
    this.unixProgramArguments = unixProgramArguments;
  }

  public void setLoadPropertiesFileList(String loadPropertiesFileList) {
    this.loadPropertiesFileList = loadPropertiesFileList;
  }

  /**
   * Called by the server to start this instance
   */
  public void startService() {
    // The logger is created on first start. The stream reader threads log through this field, so
    // it must be set before execute runs.
    if (log == null)
      log = Logger.getLogger(CLASS_NAME);

    // Substitution must come first so that placeholders in the program names and arguments are
    // resolved before the command line is built.
    replaceAllConfigProperties();

    if (this.execute())
      log.info("Successfully executed external process.");
    else
      log.error("Failed to launch external process");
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
    // When no properties are loaded (null), the configured names and arguments are used exactly as
    // written.
    if (allSystemProperties == null)
      return;

    if (allSystemProperties.size() > 0) {
      // Existing system properties overwrite same-named keys from the files. The merged set then
      // replaces the system properties, so later services also see the file values.
      allSystemProperties.putAll(System.getProperties());
      System.setProperties(allSystemProperties);

      windowsProgramName = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
          windowsProgramName);
      windowsProgramArguments = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
          windowsProgramArguments);
      unixProgramName = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
          unixProgramName);
      unixProgramArguments = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
          unixProgramArguments);

    }
  }

  /**
   * Execute a single command line process
   * 
   * @return true if the process ran and reported no errors
   */
  protected boolean execute() {
    InputStream errorStream = null;
    InputStream msgStream = null;
    try {
      String[] commandLine = null;

      // create string of command line args to log to info channel
      StringBuffer msgLine = new StringBuffer();

      // Only one platform's name and arguments are used. Every non-Windows platform takes the Unix
      // pair.
      if (AutoUpgradeUtil.isWindowsPlatform()) {
        // parse and execute windows program
        ArrayList programList = AutoUpgradeUtil.parseSingleFiles(windowsProgramName);
        ArrayList argumentList = AutoUpgradeUtil.parseSingleFiles(windowsProgramArguments);

        // The program entries come first, so element 0 is the executable for Runtime.exec. Each
        // list entry becomes one argument as-is, without shell-style splitting or quoting.
        programList.addAll(argumentList);
        commandLine = (String[]) programList.toArray(new String[programList.size()]);
      } else {
        // parse and execute unix/linux program
        ArrayList programList = AutoUpgradeUtil.parseSingleFiles(unixProgramName);
        ArrayList argumentList = AutoUpgradeUtil.parseSingleFiles(unixProgramArguments);

        programList.addAll(argumentList);
        commandLine = (String[]) programList.toArray(new String[programList.size()]);
      }

      // append all the arguments to the message to log to the info channel
      for (int i = 0; i < commandLine.length; i++)
        msgLine.append(commandLine[i] + " ");

      log.info("Executing external process: " + msgLine.toString());

      Runtime rt = Runtime.getRuntime();
      Process proc = rt.exec(commandLine);

      // any error message?
      errorStream = proc.getErrorStream();
      // Standard error and standard output are drained on separate threads. If they were not read,
      // the child could block on a full output pipe and waitFor would never return.
      ProcessStreamReader errorStreamReader = new ProcessStreamReader(this, errorStream,
          ProcessStreamReader.LOG_ERROR);

      // any output?
      msgStream = proc.getInputStream();
      ProcessStreamReader outputStreamReader = new ProcessStreamReader(this, msgStream,
          ProcessStreamReader.LOG_INFO);

      // start streams
      errorStreamReader.start();
      outputStreamReader.start();

      // wait for process to exit
      int exitVal = proc.waitFor();
      // The readers must have read everything before hasError is looked at.
      errorStreamReader.join();
      outputStreamReader.join();
      // The exit value is only logged. Success is decided by hasError, not by the exit code.
      log.info("Process exited with value: " + exitVal);

    } catch (Throwable t) {
      // Any Throwable, including an exec failure for a program that cannot be started, makes the
      // result false.
      log.error("Error in execution: " + t.getMessage());
      return false;
    } finally {
      if (errorStream != null) {
        try {
          errorStream.close();
        } catch (Exception e) {
          log.error("Error closing error stream: " + e.getMessage());
        }
      }

      if (msgStream != null) {
        try {
          msgStream.close();
        } catch (Exception e) {
          log.error("Error closing message stream: " + e.getMessage());
        }
      }
    }

    // if no errors, return true
    return !(this.hasError);
  }

  /**
   * Static class used to read the standard out/ standard error streams of the command line process
   * executed via the Runtime.exec() method.
   */
  static class ProcessStreamReader extends Thread {
    protected InputStream is;
    protected int type;
    /**
     * Any line at all read from standard error sets hasError. A program that writes only warnings
     * there still counts as failed, even when it exits with 0.
     */
    public static final int LOG_ERROR = 0;
    public static final int LOG_INFO = 1;
    private final AutoUpgradeExecute owner;

    ProcessStreamReader(AutoUpgradeExecute owner, InputStream is, int type) {
      this.owner = owner;
      this.is = is;
      this.type = type;
    }

    public void run() {
      try {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        String line = null;
        while ((line = br.readLine()) != null) {
          if (type == LOG_ERROR) {
            this.owner.hasError = true;
            this.owner.log.error(line);
          } else if (type == LOG_INFO) {
            this.owner.log.info(line);
          }
        }
      } catch (IOException ioe) {
        // A read failure is printed but does not set hasError.
        ioe.printStackTrace();
      }
    }
  }
}

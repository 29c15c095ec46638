package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * The AutoUpgrade service is responsible for upgrading SARs with minimal downtime. <br>
 * <br>
 * jboss.j2ee:name=AutoUpgrade,service=AutoUpgrade
 * 
 */
public interface AutoUpgradeMBean extends ServiceMBean {

  /**
   * jmx attribute setter. The 'fully qualified name' of the autoUpgrade SAR that we want to
   * upgrade.
   * 
   * @param upgradeServiceSARName
   */
  public void setUpgradeServiceSARName(String upgradeServiceSARName);

  /**
   * jmx attribute setter. List of SARs that need to be delivered to the deploy dir.
   * 
   * @param deliverArchives
   */
  public void setDeliverArchives(String deliverArchives);

  /**
   * Optional. Removes temporary files, classes, files and directories created when compiling
   * replacement text for upgrade.
   * 
   * @param doCleanup
   */
  public void setDoCleanup(String doCleanup);

  /**
   * jmx attribute setter. Used in cluster deployment and will deliver files out to the rest of the
   * cluster.
   * 
   * @param filesToCopy
   */
  public void setFilesToCopy(String filesToCopy);

  /**
   * jmx attribute setter. Whether the SQL update should be performed.
   * 
   * @param doSqlUpdate
   */
  public void setDoSqlUpdate(String doSqlUpdate);

  /**
   * jmx attribute setter. Single sar that contains all the SQL entries that need updating.
   * 
   * @param sqlArchive
   */
  public void setSqlArchive(String sqlArchive);

  /**
   * jmx attribute setter. Comma separated list of files that can be deleted in the deploy dir.
   * 
   * @param deleteFiles
   */
  public void setDeleteFiles(String deleteFiles);

  /**
   * jmx attribute setter. List of properties values in the file that will be inserted into the
   * database when the upgrade is run.
   * 
   * @param importProperties
   */
  public void setImportProperties(String importProperties);

  /**
   * jmx attribute setter. Comma delimited list of properties that should be inserted into the
   * property table when the upgrade is run. Key = value.
   * 
   * @param insertProperties
   */
  public void setInsertProperties(String insertProperties);

  /**
   * jmx attribute setter. Comma delimited list of properties that should be updated in the
   * property table when the upgrade is run. Key = value.
   * 
   * @param updateProperties
   */
  public void setUpdateProperties(String updateProperties);

  /**
   * jmx attribute setter. Comma delimited list of properties that should be deleted from the
   * property table when the upgrade is run.
   * 
   * @param deleteProperties
   */
  public void setDeleteProperties(String deleteProperties);

  /**
   * jmx attribute setter. Name of the properties file used by the upgrade.
   * 
   * @param propertiesFile
   */
  public void setPropertiesFile(String propertiesFile);

  /**
   * jmx attribute setter. Comma delimited list of classes that should be executed for the upgrade.
   * 
   * @param executeClassList
   */
  public void setExecuteClassList(String executeClassList);

  /**
   * jmx attribute setter. Comma delimited list of files that should be delivered in the current
   * server. Default copy command is: fullQualifiedSourceFile=fullyQualifiedDestinationFile. EX:
   * srv/MyTestClass.jar=${jboss.home}/srv/
   * 
   * @param deliverFileList
   */
  public void setDeliverFileList(String deliverFileList);

  /**
   * jmx attribute setter. Comma delimited list of file names to use when variable replacement needs
   * to be done on the file's contents. This is very similar to an upgrade pack, but we only allow
   * variable replacement and not full inserts and updates on the given script file. If a script
   * file is found in this list, all content insert/update operations will be ignored on that file.
   * 
   * @param replaceVariablesInFileList
   */
  public void setReplaceVariablesInFileList(String replaceVariablesInFileList);

  /**
   * jmx attribute setter. On Linux clusters, setting this will reboot the linux cluster.
   * 
   * @param restart
   */
  public void setRestart(String restart);

  /**
   * jmx attribute setter. Used to provide a list of tags that we depend on for our upgrades. <br>
   * If a list of upgrades are released, and for some reason an upgrade is not done, it can cause
   * problems. *Note. A dependency can contain an 'or' statement, shown by parenthesis.
   * <upgrade>sxa1,quavilorInvUpgrade</upgrade> -> if either of these depend upgrades does not exist,
   * the current upgrade will not run. <upgrade>(sxa1|lucene)</upgrade> -> if either of these depend
   * upgrades does not exist, the current upgrade will not run.
   * 
   * @param dependencyList
   */
  public void setDependencyList(String dependencyList);

  /**
   * Provides the ability to substitute values into file contents that exist in either a jar or a
   * directory file. Similar to the setReplceValueInFileList method but works on entire directories
   * and jar files. Simply provide a comma-delimited list of substitutions. For example:
   * files/*.xml##MARK##1234,srv/mysar.jar##TIMESTAMP##later! In the above example, all the mark
   * tags in any file ending in 'xml' will be replaced with a value of 1234. In the above example,
   * all the tags in all files located in the mysar.jar archive will be replaced with timestamp
   * values. Note: To replace values in a jar, the jar must exist in the deploy directory first!
   * Also, if there are any files needing substitution, the files must be jarred when the search &
   * replace operation begins!
   * 
   * @param replaceValueInFileList
   */
  public void setReplaceValueInFileList(String replaceValueInFileList);

  /**
   * jmx attribute setter. Convert all the relational database entries that are identified in the
   * rdb local file source to xml.
   * 
   * @param xmlConversion
   */
  public void setXMLConversion(String xmlConversion);

  /**
   * jmx attribute setter. Name of the admin database pool.
   * 
   * @param adminDatabasePoolName
   */
  public void setAdminDatabasePoolName(String adminDatabasePoolName);

  /**
   * jmx attribute setter. What phase of the upgrade are we currently in.
   * 
   * @param phase
   */
  public void setPhase(String phase);

  /**
   * jmx attribute setter. Provide a list of strings of error messages that, if they are thrown in
   * the JBoss console, the upgrade should not stop the installation from continuing. By default any
   * sql error found in the JBoss console will cause the upgrade to fail. Setting this will allow
   * the Upgrade to continue.
   * 
   * @param ignoreSqlErrorList
   */
  public void setIgnoreSqlErrorList(String ignoreSqlErrorList);

  /**
   * jmx attribute setter. Setting this to true will execute both the custom & additional sql files.
   * 
   * @param sqlExecuteLogic
   */
  public void setSqlExecuteLogic(String sqlExecuteLogic);

  /**
   * jmx attribute setter. Id of a SQL script that should be run only after our installation is
   * successful & complete. Default action is to remove the file with the given name from the admin
   * module. Useful for adding additional sql scripts & executing them only on the next reboot.
   * 
   * @param successfulUpdateSQL
   */
  public void setSuccessfulUpdateSQL(String successfulUpdateSQL);

  /**
   * jmx attribute setter. List of zip files that need to be converted from xml to space delimited
   * txt files for conversion to XSL formatting.
   * 
   * @param xslArchive
   */
  public void setXSLArchive(String xslArchive);

  /**
   * jmx attribute setter. User name to use to log into a WinApp for WinApp XSL conversion
   * 
   * @param xslUserName
   */
  public void setXSLUserName(String xslUserName);

  /**
   * jmx attribute setter. Password to use to log into a WinApp for WinApp XSL conversion
   * 
   * @param xslPassword
   */
  public void setXSLPassword(String xslPassword);

  /**
   * jmx attribute setter. List of files that should be delivered only for Windows platforms
   * 
   * @param windowsDeliverFileList
   */
  public void setWindowsDeliverFileList(String windowsDeliverFileList);

  /**
   * jmx attribute setter. List of files that should be delivered only for Unix platforms
   * 
   * @param unixDeliverFileList
   */
  public void setUnixDeliverFileList(String unixDeliverFileList);

  /**
   * Set the loadPropertiesFileList
   * @param loadPropertiesFileList A string that contains the name of the properties files to load.
   */
  public void setLoadPropertiesFileList(String loadPropertiesFileList);

}

/*
 * Lists the string attributes the service container sets to configure the SQL upgrade service; the
 * implementation expands property placeholders in them when it starts.
 */
package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

public interface AutoUpgradeSQLMBean
  extends ServiceMBean {
  void setSqlArchive(String sqlArchive);
  void setAdminDatabasePoolName(String adminDatabasePoolName);
  void setLoadPropertiesFileList(String loadPropertiesFileList);
  /**
   * An empty value makes the implementation fall back to its default INSERT into DBUPDATE.
   */
  void setSuccessfulUpdateSQL(String successfulUpdateSQL);
  void setLoadedScriptsSQL(String loadedScriptsSQL);
  void setDoSqlUpdate(String doSqlUpdate);
  void setIgnoreSqlErrorList(String ignoreSqlErrorList);
  void setSqlExecuteLogic(String sqlExecuteLogic);
  void setAdminDatabaseDsFile(String adminDatabaseDsFile);
}

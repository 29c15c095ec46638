package com.quavilor.util.jmx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * <b>Description</b>: This class is used for application updates and will only work within
 * a JBoss environment. This class will apply database updates to databases via the 
 * data source and connection pool JBoss has set up. This class will also take in 
 * regular java properties and replace them in database script files. This class
 * keeps track of which database scripts have been applied to a schema. This class
 * will identify all update scripts in an input zip file, alphabetize them, and 
 * then go through each script if it has not been applied to the specified database. 
 * If it has not been applied it applies the script to the database, then records the
 * update to the database. This class is meant to be called as an mbean
 * from within the jboss container on startup. This allows database updates and server
 * startup to be automatic.
 */
public class AutoUpgradeSQL
       extends ServiceMBeanSupport
       implements AutoUpgradeSQLMBean {
  protected Logger log = null;
  protected String CLASS_NAME = "AutoUpgradeSQL";

  protected String loadedScriptsSQL =
          "SELECT * FROM DBUPDATE";
  protected String sqlArchive = "";
  protected String adminDatabasePoolName = "";
  protected String doSqlUpdate = "false";
  protected String ignoreSqlErrorList = "";
  protected String sqlExecuteLogic = "";
  protected String loadPropertiesFileList = "";
  protected String successfulUpdateSQL =
    "INSERT INTO DBUPDATE (SCRIPTNAME, IS_APPLIED) VALUES (?, 1)";
    
  protected String adminDatabaseDsFile = "";

  Object sync = new Object();
  public AutoUpgradeSQL() {}

  public void setSqlArchive(String sqlArchive) {
    this.sqlArchive = sqlArchive;
  }

  public void setAdminDatabasePoolName(String adminDatabasePoolName) {
    this.adminDatabasePoolName = adminDatabasePoolName;
  }

  public void setDoSqlUpdate(String doSqlUpdate) {
    this.doSqlUpdate = doSqlUpdate;
  }

  public void setIgnoreSqlErrorList(String ignoreSqlErrorList) {
    this.ignoreSqlErrorList = ignoreSqlErrorList;
  }

  public void setSqlExecuteLogic(String sqlExecuteLogic) {
    this.sqlExecuteLogic = sqlExecuteLogic;
  }

  public void setLoadPropertiesFileList(String loadPropertiesFileList) {
    this.loadPropertiesFileList = loadPropertiesFileList;
  }

  public void setLoadedScriptsSQL(String loadedScriptsSQL) {
    this.loadedScriptsSQL = loadedScriptsSQL;
  }

  public void setSuccessfulUpdateSQL(String successfulUpdateSQL) {
    this.successfulUpdateSQL = successfulUpdateSQL;
    // Only the exact empty string restores the default. A blank of spaces stays, and
    // setScriptLoaded then records nothing.
    if (this.successfulUpdateSQL.equals(""))
      this.successfulUpdateSQL =
              "INSERT INTO DBUPDATE (SCRIPTNAME, IS_APPLIED) VALUES (?, 1)";
  }

  public void setAdminDatabaseDsFile(String adminDatabaseDsFile) {
    this.adminDatabaseDsFile = adminDatabaseDsFile;
  }

  public void startService()
          {
    // log starts null, so it must be created here before any other method logs.
    if (log == null)
      log = Logger.getLogger(CLASS_NAME);
    // Placeholders in the configured strings must be resolved before databaseUpdates reads them.
    replaceAllConfigProperties();
    if (databaseUpdates()) {
      log.info("Successfully database updates");
    }
    else {
      log.error("Database update failed!");
    }
  }

  public void stopService() {}

  /**
   * Method name: replaceAllConfigProperties()
   * Description: This method replaces all internal properties with properties found in the supplied property files.
   */
  protected void replaceAllConfigProperties() {
    Properties allSystemProperties =
            AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);
    if (allSystemProperties == null)
      return;
    // System properties are copied over the file properties, so on a key clash the JVM value wins.
    // The merged set then replaces the JVM's system properties.
    if (allSystemProperties.size() > 0) {
      // combine the local allSystemProperties with the jvm's system properties
      allSystemProperties.putAll(System.getProperties());
      System.setProperties(allSystemProperties);

      // now replace the local defined variables with the properties read in
      sqlArchive =
              AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
              sqlArchive);
      adminDatabasePoolName =
              AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
              adminDatabasePoolName);
      doSqlUpdate =
              AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
              doSqlUpdate);
      ignoreSqlErrorList =
              AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
              ignoreSqlErrorList);
      sqlExecuteLogic =
              AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
              sqlExecuteLogic);
      successfulUpdateSQL =
              AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
              successfulUpdateSQL);
      loadedScriptsSQL =
              AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
              loadedScriptsSQL);

      adminDatabaseDsFile =
              AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
              adminDatabaseDsFile);

    }
  }

  /**
   * Method name: databaseUpdates()
   * Description: This method does all the database updates.
   */
  protected boolean databaseUpdates() {
    boolean success = true;
    adminDatabaseDsFile = AutoUpgradeUtil.translateDirectories(adminDatabaseDsFile, true);

    // The map is keyed by archive name with the pool name as value. HashMap order is unspecified,
    // so archives are processed in no fixed order.
    HashMap filesMap = AutoUpgradeUtil.parseFileList(sqlArchive);
    Set set = filesMap.keySet();
    Object keys[] = set.toArray();
    Properties allSystemProperties =
            AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);
    // With no property files loaded, no archive is processed and the update counts as failed.
    if (allSystemProperties == null)
      return false;

    for (int i = 0; i < keys.length; i++) {
      String sqlArchiveName = (String) keys[i];
      // The connection always comes from adminDatabaseDsFile. dataPoolName only decides whether
      // the DBUPDATE checks and recording apply (admin pool) and what is logged.
      String dataPoolName = (String) filesMap.get(sqlArchiveName);
      boolean doCheck = false;
      try {
        if (dataPoolName.equals(adminDatabasePoolName)) {
          doCheck = true;
        }
        InputStream in = null;
        // The loaded-script list is read even when doSqlUpdate is not "true".
        ArrayList loadedScripts = getLoadedScripts(dataPoolName);

        // Any value other than "true" (any case) leaves this archive untouched.
        if (doSqlUpdate.equalsIgnoreCase("true")) {
          try {
            log.info("Starting database update process.");
            log.info("Reading sql archive '" + sqlArchiveName + "'");
            URL url = Thread.currentThread().getContextClassLoader().
                    getResource(sqlArchiveName);
            String zipSourceName = AutoUpgradeUtil.getFileFromURL(url);
            // When the resource is not a plain file on disk, it is first extracted from its
            // enclosing archive to the expected path.
            if (!new File(zipSourceName).exists()) {
              String tmpZipSourceName = AutoUpgradeUtil.getZipFileFromURL(url);
              AutoUpgradeZip.extractSingleFileToDisk(tmpZipSourceName,
                      sqlArchiveName,
                      zipSourceName.substring(0, zipSourceName.length() - sqlArchiveName.length()));
            }
            log.info("Reading zip file: '" + zipSourceName + "'");
            ZipFile zipFile = new ZipFile(zipSourceName);
            Enumeration enumeration = zipFile.entries();
            ZipEntry ze = null;
            // TreeMap orders scripts by plain String comparison of entry names, so
            // "upgrade002.sql" runs before "upgrade010.sql", but "upgrade10.sql" runs before
            // "upgrade9.sql". Names need zero padding.
            TreeMap sqlFiles = new TreeMap();

            while (enumeration.hasMoreElements()) {
              try {
                ze = (ZipEntry) enumeration.nextElement();
                if (!ze.isDirectory()) {
                  String zeName = ze.getName();
                  // Names already marked applied are skipped, and so is any entry not ending in
                  // lower-case ".sql"; ".SQL" is ignored.
                  if (loadedScripts.contains(zeName) || !zeName.endsWith(".sql")) {
                    continue;
                  }
                  boolean executeOk = true;
                  // Only the admin pool is checked per script against DBUPDATE. If checkScript
                  // hits an unexpected error it returns false, so the script is skipped, not run.
                  if (doCheck) {
                    executeOk = checkScript(dataPoolName, zeName);
                  }
                  if (executeOk) {
                    // read file now and replace all properties before calling sqlExecution()
                    String sql = new String(AutoUpgradeZip.readZipFile(zipFile,
                            zeName));
                    sql = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
                            sql);
                    sqlFiles.put(zeName, sql);
                  }
                }
              } catch (IOException ioe) {
                ioe.printStackTrace();
                success = false;
                // stop reading entries and run what has been collected so far
                break;
              }
            }
            // This assignment replaces any earlier value of success.
            success = sqlExecuteLogic(sqlFiles, dataPoolName);
          } catch (IOException ioe) {
            ioe.printStackTrace();
            success = false;
          } finally {
            try {
              if (in != null)
                in.close();
            } catch (IOException ioe) {
              log.error(ioe.getMessage());
            }
          }
          log.info(dataPoolName + " database update process completed.");
        }
      } catch (Exception e) {
        log.error("Error occured in updating database: " + e.getMessage());
        success = false;
      }
    }
    return success;
  }

  /**
   * Method name: sqlExecuteLogic(...)
   * Description: This method executes the passed in sqlFiles.  Any ifcheck, thendo or elsedo scripts named in the
   * execute logic are moved out of sqlFiles into a separate treemap.  The remaining scripts in sqlFiles are executed
   * first.  Then the testCases arraylist containing the AddonSqlLogic objects is processed: each ifcheck script is
   * executed, and depending on its outcome the thendo or elsedo script is retreived from the separate treemap and executed.
   */
  protected boolean sqlExecuteLogic(TreeMap sqlFiles, String dataPoolName) {

    ArrayList ignorableErrors = AutoUpgradeUtil.parseSingleFiles(ignoreSqlErrorList);
    ArrayList sqlLogicBlock = AutoUpgradeUtil.parseSingleFiles(sqlExecuteLogic);
    TreeMap tmpMap = new TreeMap();
    ArrayList testCases = new ArrayList();

    for (int i = 0; i < sqlLogicBlock.size(); i++) {
        testCases.add(new AddonSqlLogic((String)sqlLogicBlock.get(i)));
    }

    //This is to retreive the ifcheck, thendo and elsedo scripts and store them separately
    for (int i = 0; i < testCases.size(); i++) {
        AddonSqlLogic asl = (AddonSqlLogic)testCases.get(i);
        if (asl.getIfSuccess() != null) {
            // A named script that is not in sqlFiles (already applied or not in the archive) is
            // still stored, with a null value; its rule is then skipped below.
            tmpMap.put(asl.getIfSuccess(), sqlFiles.get(asl.getIfSuccess()));
            sqlFiles.remove(asl.getIfSuccess());
        }
        if (asl.getIfNotSuccess() != null) {
            tmpMap.put(asl.getIfNotSuccess(), sqlFiles.get(asl.getIfNotSuccess()));
            sqlFiles.remove(asl.getIfNotSuccess());
        }
        if (asl.getThenDo() != null) {
            tmpMap.put(asl.getThenDo(), sqlFiles.get(asl.getThenDo()));
            sqlFiles.remove(asl.getThenDo());
        }
        if (asl.getElseDo() != null) {
            tmpMap.put(asl.getElseDo(), sqlFiles.get(asl.getElseDo()));
            sqlFiles.remove(asl.getElseDo());
        }
    }

    //Send any scripts that did not have ifchecks associated with them to be processed
    Set set = sqlFiles.keySet();
    Object keys[] = set.toArray();

    // Scripts named in no logic entry run first, in sorted order. A failure is logged and the next
    // script still runs.
    for (int i = 0; i < keys.length; i++) {
      try {
        String scriptName = (String) keys[i];
        String sql = (String) sqlFiles.get(scriptName);

        if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors)) {
            log.error("Unable to execute '" + scriptName + "' against database '" +
                        dataPoolName + "'");
        }
      }
      catch (IOException e) {
        log.error(e.getMessage());
      }
    }//end of the for that sends scripts without ifcheck's for processing

    //Process any scripts that have ifcheck's
    for (int i = 0; i < testCases.size(); i++) {
        try {
            String scriptName;
            String sql;
            AddonSqlLogic asl = (AddonSqlLogic)testCases.get(i);
            // If an entry has both an ifsuccess and an ifnotsuccess script, only the ifsuccess
            // branch is used.
            if (asl.getIfSuccess() != null) {
                //If the script that is supposed to run succeeded, check if there is a thendo associated with it and run it
                scriptName = asl.getIfSuccess();
                if (tmpMap.get(scriptName) == null)
                    continue;
                sql = (String)tmpMap.get(scriptName);
                if (sqlExecution(scriptName, sql, dataPoolName, ignorableErrors)) {
                    //Did successfully run the if script, so check if there is a ThenDo
                    if (asl.getThenDo() != null) {
                        //There is, so get it from tmpMap and run it
                        scriptName = asl.getThenDo();
                        sql = (String)tmpMap.get(scriptName);
                        if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors))
                            log.error("Unable to execute " + asl.getOriginalLogic());
                    }
                } else {
                    //Did not successfully run the if script, so check if there is an ElseDo
                    if (asl.getElseDo() != null) {
                        //There is one, so get it from tmpMap and run it
                        scriptName = asl.getElseDo();
                        sql = (String)tmpMap.get(scriptName);
                        if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors))
                            log.error("Unable to execute " + asl.getOriginalLogic());
                    }
                }//end of the else that processes the ElseDo
            } else if (asl.getIfNotSuccess() != null) {
                //If the script that is supposed to fail, did fail, check if there is a thendo associated with it and run it
                scriptName = asl.getIfNotSuccess();
                if (tmpMap.get(scriptName) == null)
                    continue;
                sql = (String)tmpMap.get(scriptName);
                if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors)) {
                    //Did fail to run the if script, so check if there is a ThenDo
                    if (asl.getThenDo() != null) {
                        //There is, so get it from tmpMap and run it
                        scriptName = asl.getThenDo();
                        sql = (String)tmpMap.get(scriptName);
                        if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors))
                            log.error("Unable to execute " + asl.getOriginalLogic());
                    }
                } else {
                    //Did successfully run the if script, so check if there is an ElseDo
                    if (asl.getElseDo() != null) {
                        //There is one, so get it from tmpMap and run it
                        scriptName = asl.getElseDo();
                        sql = (String)tmpMap.get(scriptName);
                        if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors))
                            log.error("Unable to execute " + asl.getOriginalLogic());
                    }
                }//end of the else that processes the ElseDo
            }//end of ifCheckNotSuccess block
        } catch (Exception e) {
            log.error(e.getMessage());
            return false;
        }//end of catch()
    }//end of the for loop that processes ifcheck scripts
      return true;
  }//end of sqlExecuteLogic        

  //This method takes the scriptName and executes the sql statements associated
  //with the scriptName
  protected boolean sqlExecution(String scriptName,
                                 String sql,
                                 String dataPoolName,
                                 ArrayList ignorableErrors) throws IOException {
        log.info("Running upgrade script " + scriptName + " against data pool " +
                  dataPoolName);

        boolean ignoreErrors = false;
        // The match is exact against the zip entry name, including any directory prefix.
        if (ignorableErrors.contains(scriptName)) {
          log.info(
                  "Ignoring possible errors in script '" + scriptName +
                  "'");
          ignoreErrors = true;
        }
        // Holding sync keeps a script's execution and its DBUPDATE record together when callers
        // run concurrently.
        synchronized (sync) {
          if (executeSql(dataPoolName, sql, ignoreErrors)) {
            if (dataPoolName.equals(adminDatabasePoolName)) {
              // Only admin-pool scripts are recorded. A failed record throws, which
              // sqlExecuteLogic logs for unconditional scripts and treats as a full stop for
              // conditional ones.
              if (!setScriptLoaded(dataPoolName, scriptName)) {
                throw new IOException("Script table update failed for '" +
                        scriptName + "'");
              } //end of if()
            } //end of if()
          } else {
              return false;
          }
        }//end of synchronized()
      return true;
  }//end of sqlExecution()
  
  /**
   * Method name: checkScript(...)
   * Description: This method checks if the script has been applied or not.
   */
  protected boolean checkScript(String dataPoolName, String script) {
    boolean processOk = false;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection dbConn = null;
    try {
      dbConn = AutoUpgradeUtil.
                          getDBConnection(
                                  adminDatabaseDsFile);
      
      stmt = dbConn.prepareStatement("SELECT * FROM DBUPDATE WHERE SCRIPTNAME = ?");
      stmt.setString(1, script);
      rs = stmt.executeQuery();
      if (rs.next()) {
        int flag = rs.getInt("IS_APPLIED");
        // IS_APPLIED 0 or no row at all means apply; any other value means skip.
        processOk = (flag == 0) ? true : false;
      } else {
        processOk = true;
      }
    } catch (Exception e) {
      // if the table does not exist go ahead and run the first script in the list 
      // which should create the table
      if (e.getMessage().indexOf("Table unknown") != -1 && script.equals("upgrade001.sql")) {
        processOk = true;
      } else {
        log.error("Error in determining if script is valid to process!");
      }
    } finally {
      try {
        if (rs != null)
          rs.close();
      } catch (SQLException sqle) {
        sqle.printStackTrace();
        log.error("Error trying to close objects!");
      }
      try {
        if (dbConn != null)
         dbConn.close();
      } catch (SQLException sqle) {
        sqle.printStackTrace();
        log.error("Error trying to close connection!");
      }        
    }
    if (processOk) 
      log.info("Script '" + script + "' needs to be applied...");
    else
      log.info("Script '" + script + "' has already been applied...skipping");
    return processOk;
  } 
  
  /**
   * Method name: executeSql(...)
   * Description: This method parses and executes the sql statements in the passed in script.
   */
  protected boolean executeSql(String dataPoolName,
                             String sqlContents,
                             boolean ignoreErrors) {
    boolean success = true;
    // A null script counts as success without opening a connection.
    if (sqlContents != null) {
      String query = null;
      Connection dbConn = null;
      Statement stmt = null;
      try {
        dbConn = AutoUpgradeUtil.
                          getDBConnection(
                                  adminDatabaseDsFile);

        sqlContents = AutoUpgradeUtil.removeComments(sqlContents, "/*", "*/");

        stmt = dbConn.createStatement();
        // parse the sql
        while (sqlContents != null && sqlContents.length() != 0) {
          try {
                   // index the first semicolon in the sql file
            int commaPos = sqlContents.indexOf(';');
            if (commaPos == -1) {
              if (sqlContents.trim().length() == 0) {
                break;
              }
              // the last statement may lack its semicolon
              sqlContents = sqlContents + ";";
              commaPos = sqlContents.length() - 1;
            }

            // get the sql query, and remove it from the remaining sql statements
            query = sqlContents.substring(0, commaPos);
            query = query.trim();
            String normalizedQuery = query.toLowerCase();
            // A 0-row UPDATE or INSERT only triggers a warning and does not fail the script.
            boolean checkRowCount =
                    normalizedQuery.startsWith("update") ||
                    normalizedQuery.startsWith("insert");
            sqlContents = sqlContents.substring(commaPos + 1);
            boolean sqlCommit = query.equalsIgnoreCase("commit");
            if (!sqlCommit && !query.equals("")) {
              int rows = stmt.executeUpdate(query);
              // Each statement is committed on its own, so a script that fails part way leaves its
              // earlier statements applied. Explicit "commit" statements are skipped for the same
              // reason.
              dbConn.commit();
              if (checkRowCount && rows < 1) {
                log.warn("Query '" + query + "' effected 0 rows.");
              }
            }
          }
          catch (SQLException e) {
            // With ignoreErrors the error is logged at info. Either way, the remaining statements
            // still run.
            if (ignoreErrors) {
              log.info(
                      "An expected error occured while executing sql '" + query +
                      "' do to '" + e.getMessage() +
                      "'. Sql updates will continue normally.");
            }
            else {
              log.error("*********************************************************");
              log.error("Unable to execute sql statement: '" + query + "'. Reason: " +
                        e.getMessage());
              log.error("*********************************************************");
              success = false;
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        success = false;
      } finally {
        try {
          if (stmt != null) {
            stmt.close();
            stmt = null;
          }
        } catch (Exception e) {
          log.error("Unable to close statement");
        }
        try {
          if (dbConn != null) {
            dbConn.close();
            dbConn = null;
          }
        } catch (Exception e) {
          log.error("Unable to close connection");
        }
      }
    }
    return success;
  } // end of executeSql method

  /**
   * Method name: setScriptLoaded(...)
   * Description: This method sets the is_applied flag the database update script that was
   * loaded.
   */
  protected boolean setScriptLoaded(String dataPoolName, String sqlName) {
    // Without an INSERT statement nothing is recorded and true is returned, so scripts are never
    // marked applied and are considered again on the next start.
    if (successfulUpdateSQL.trim().equals("") ||
            !successfulUpdateSQL.toUpperCase().trim().startsWith("INSERT"))
      return true;

    PreparedStatement stmt = null;
    Connection conn = null;
    try {
      conn = AutoUpgradeUtil.
                          getDBConnection(
                                  adminDatabaseDsFile);
      stmt = conn.prepareStatement(successfulUpdateSQL);
      // The statement must have exactly one parameter, which receives the script name.
      stmt.setString(1, sqlName);
      stmt.executeUpdate();
      conn.commit();

      return true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception e) {
          log.error(e.getMessage());
        }
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (Exception e) {
          log.error(e.getMessage());
        }
      }
    }
    return false;
  }

  /**
   * Method name: getLoadedScripts(...)
   * Description: This method gets all the script names of database update scripts that
   * were already loaded.
   */
  protected ArrayList getLoadedScripts(String dataPoolName) {
    ArrayList scripts = new ArrayList();
    // A blank or non-SELECT query gives an empty list, so every .sql entry becomes a candidate.
    if (loadedScriptsSQL.equals("") ||
            !loadedScriptsSQL.toUpperCase().trim().startsWith("SELECT"))
      return scripts;
    Statement stmt = null;
    ResultSet rs = null;
    Connection conn = null;

    try {
      conn = AutoUpgradeUtil.
                          getDBConnection(
                                  adminDatabaseDsFile);
      if (conn != null) {
        // The connection null check is what lets a missing data source yield an empty list instead
        // of an exception.
        stmt = conn.createStatement();
        rs = stmt.executeQuery(loadedScriptsSQL);
        while (rs.next()) {
          // The query must return IS_APPLIED and SCRIPTNAME columns, and only IS_APPLIED = 1
          // counts as loaded. On error, the rows read so far are returned.
          int flag = rs.getInt("IS_APPLIED");
          if (flag == 1)
            scripts.add(rs.getString("SCRIPTNAME"));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      } catch (SQLException sqle) {
        sqle.printStackTrace();
        log.error("Error trying to close objects!");
      }
      try {
        if (conn != null) 
          conn.close();
      } catch (SQLException sqle) {
        sqle.printStackTrace();
        log.error("Error trying to close connection!");
      }        
    }
    return scripts;
  }
}

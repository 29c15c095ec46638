/*
 * Runs a one-time upgrade of an application server installation when the service starts, driven
 * entirely by string settings that the setters fill in. The first phase copies, rewrites,
 * transforms, delivers, edits and deletes files on disk. The second phase edits a properties file,
 * invokes configured classes, pushes XSL files through an XSLLoadBalancer, runs SQL scripts taken
 * from zip archives and deploys archives; each phase stops at its first failing step. Most
 * settings are semicolon-separated lists, often of "source=target" pairs, in which %NAME%
 * placeholders are replaced by server directories or by loaded properties. Text rewritten in the
 * first phase is kept in filesReadIn, so later steps deliver the rewritten copy instead of the
 * packaged resource. After the phases the service removes its own archive and can halt the JVM.
 */
package com.quavilor.util.jmx;

import com.quavilor.hip.xsl.XSLLoadBalancer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * startService is the only entry point and stopService does nothing, so all work happens during
 * the start call and nothing is undone on stop.
 */
public class AutoUpgrade extends ServiceMBeanSupport implements AutoUpgradeMBean{
	/**
	 * Prefix matched against the os.name property by isWindowsPlatform.
	 */
	private final static String WIN_ID = "Window";
	private final static String CLASS_NAME = "AutoUpgrade";
	/**
	 * Placeholder tokens that translateDirectories swaps for the server directories below; each
	 * must be written with both percent signs, e.g. "%SERVER_DEPLOY%app.war".
	 */
	private final static String RELATIVE_DEPLOY_DIR = "%SERVER_DEPLOY%";
	private final static String RELATIVE_HOME_DIR = "%SERVER_HOME%";
	private final static String RELATIVE_DB_DIR = "%SERVER_DB%";
	private final static String RELATIVE_TEMP_DIR = "%SERVER_TEMP%";
	private final static String RELATIVE_LIB_DIR = "%SERVER_LIB%";
	private final static String RELATIVE_BASE_HOME = "%HOME%";
	/**
	 * Static and shared by every instance; read from JBoss system properties when the class loads
	 * and normalized to '/' separators by cleanUpRelativePaths at service start. An unset property
	 * leaves null, and replace then turns its placeholder into an empty string.
	 */
	protected static String SERVER_HOME_DIR = System.getProperty("jboss.server.home.dir");
	protected static String SERVER_DEPLOY_DIR = SERVER_HOME_DIR + "/deploy/";
	protected static String SERVER_DB_DIR = System.getProperty("jboss.server.data.dir");
	protected static String SERVER_TEMP_DIR = System.getProperty("jboss.server.temp.dir");
	protected static String SERVER_LIB_DIR = System.getProperty("jboss.server.lib.url");
	protected static String HOME_DIR = System.getProperty("jboss.home.dir");
	/**
	 * Read by getLoadedScripts, which uses only the SCRIPTNAME and IS_APPLIED columns.
	 */
	private final static String LOADED_SCRIPT_SQL = "SELECT * FROM DBUPDATE";
	
	/**
	 * setScriptLoaded binds the script name as parameter 1 and nothing else, so any replacement
	 * statement must take exactly that one parameter.
	 */
	protected String successfulUpdateSQL = "INSERT INTO DBUPDATE (SCRIPTNAME, IS_APPLIED) VALUES (?, 1)";
	
	/**
	 * Assigned in startService when still null; every other method logs through it and assumes it
	 * has been set.
	 */
	protected Logger log = null;
	protected String upgradeServiceSARName = "";
	protected String deliverArchives= "";
	/**
	 * Compared case-insensitively with "true"; only that value lets unDeploySelf delete the
	 * service archive.
	 */
	protected String doCleanup= "true";
	/**
	 * Unless this is "true", databaseUpdates still opens each pool to read its applied scripts but
	 * runs nothing.
	 */
	protected String doSqlUpdate= "false";
	protected String filesToCopy= "";
	protected String sqlArchive= "";
	protected String deleteFiles= "";
	protected String importProperties = "";
	protected String insertProperties = "";
	protected String updateProperties = "";
	protected String deleteProperties = "";
	protected String propertiesFile = "";
	protected String executeClassList = "";
	protected String deliverFileList = "";
	protected String windowsDeliverFileList = "";
	protected String unixDeliverFileList = "";
	protected String replaceVariablesInFileList = "";
	protected String dependencyList = "";
	protected String loadPropertiesFileList = "";
	protected String replaceValueInFileList = "";
	protected String xmlConversion = "";
	protected String adminDatabasePoolName = "";
	/**
	 * "first" or "second", in any case, runs only that phase; any other value, including empty,
	 * runs both in order.
	 */
	protected String phase = "";
	protected String ignoreSqlErrorList = "";
	protected String sqlExecuteLogic = "";
	protected String xslArchive = "";
	/**
	 * Passed as user name and password with every writeFileGlobal call in writeXSLFile.
	 */
	protected String xslUserName = "ipacadmin";
	protected String xslPassword = "changeme";
	
	/**
	 * Maps a resource name to its rewritten text and is filled by replaceVariablesInFiles.
	 * deployServices, doXSLTTransformation, doFileInstall and propertiesUpdates check it first and
	 * fall back to the class loader resource only when the name is absent. It starts empty for
	 * each instance, so running only the second phase delivers the packaged originals.
	 */
	protected HashMap filesReadIn = new HashMap();
	/**
	 * Built on the first loadPropertiesFiles call and reused afterwards. Once
	 * replaceAllConfigProperties installs it as the system properties, later System.setProperty
	 * calls write into this same object.
	 */
	protected Properties setupProp = null;
	/**
	 * Only "true", in any case, makes startService halt the JVM after cleanup.
	 */
	protected String restart = "false";
	

	/**
	 * Returns a connection with auto-commit off, so every caller must commit its own writes. The
	 * JNDI prefix defaults to "java:/" unless quavilor.context.ds.lookup.prefix is set. A null or
	 * empty pool name throws SQLException.
	 */
	protected Connection getConnection(String dataPoolName) throws NamingException, SQLException {
		try {
				if ((dataPoolName == null) || (dataPoolName.equals(""))) {
					throw new SQLException("Invalid data pool name specified: " + dataPoolName);
				}
				InitialContext ctx = new InitialContext();
				// With the default prefix and a pool named "AdminDS" the lookup name is
				// "java:/AdminDS"; a NamingException from the lookup passes to the caller
				// unchanged because only SQLException is caught.
				String prefix = System.getProperty("quavilor.context.ds.lookup.prefix","java:/");
				DataSource ds = (DataSource) PortableRemoteObject.narrow(ctx.lookup(prefix + dataPoolName), DataSource.class);
				Connection conn = ds.getConnection();
				conn.setAutoCommit(false);
				return conn;
			} catch (SQLException e) {
					throw e;
			}
	}
	
	/**
	 * Turns a resource URL into a file-system path that ZipFile can open. For
	 * "jar:file:/srv/up.sar!/sql.zip", getFile gives "file:/srv/up.sar!/sql.zip". Removing
	 * everything through "file:/" leaves "srv/up.sar!/sql.zip", the '!' becomes "-contents", and
	 * on non-Windows a leading '/' is added, giving "/srv/up.sar-contents/sql.zip". A null URL
	 * throws NullPointerException to the caller.
	 */
	protected String getFileFromURL(URL url) {
		String fileName = url.getFile();
		int pos = fileName.indexOf("file:/");
		if (pos != -1) 
			fileName = fileName.substring(pos+6);
		//Change all occurances of ! to -contents
		fileName = replace(fileName, "!", "-contents");
		fileName = cleanPathSeparator(fileName);
		if (!isWindowsPlatform()) 
			fileName = "/" +fileName;
		return fileName;
	}
	
	/**
	 * Returns the names whose IS_APPLIED is 1; rows with any other flag are left out. Any failure,
	 * including a missing DBUPDATE table, is printed and yields whatever was collected so far,
	 * usually an empty list, so callers then treat every script as not yet applied.
	 */
	protected ArrayList getLoadedScripts(String dataPoolName) {
		ArrayList scripts = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = getConnection(dataPoolName);
			if (conn != null) {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(LOADED_SCRIPT_SQL);
				while (rs.next()) {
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
			}catch (SQLException sqle){
				sqle.printStackTrace();
				log.error("Error trying to close objects!");
			}
			try {
				if (conn != null)
					conn.close();
			}catch (SQLException sqle){
				sqle.printStackTrace();
				log.error("Error trying to close connection!");
			}
		}
		return scripts;
	}
	
	/**
	 * Merges every file named in loadPropertiesFileList into one Properties, with later files
	 * overwriting earlier keys of the same name. A file that fails to load is logged and skipped.
	 * The result is cached in setupProp, so the list is read only on the first call and changing
	 * it afterwards has no effect.
	 */
	protected Properties loadPropertiesFiles() {
		if (setupProp == null) {
			setupProp = new Properties();
			try {
				Properties tmpProp = new Properties();
				String file = ""; 
				ArrayList fileNames = parseSingleFiles(loadPropertiesFileList);
					for(int i = 0; i< fileNames.size(); i++) {
						tmpProp = null;
						file = (String) fileNames.get(i);
						// Entries already pass through translateDirectories in parseSingleFiles;
						// this second pass only changes anything if a directory value itself
						// contains a placeholder.
						file= translateDirectories(file, true);
						if (!file.equals("")) {
							log.info("Loading properties file " +file);
							try {
								tmpProp = loadProperties(file);
							}catch (Exception e) {
								log.error("Unable to load properties file '"+ file +"'. Reason: " + e.getMessage());
							}
							// tmpProp is reset to null on each pass, so a failed load is skipped
							// rather than reusing the previous file's properties.
							if (tmpProp == null)
								continue;
							Set keySet = tmpProp.keySet();
							Object[] keys = keySet.toArray();
							for(int x = 0; x < keys.length; x++) {
								String name = (String) keys[x];
								String value = tmpProp.getProperty(name, "");
								// Values are stored with '/' separators so that paths substituted
								// later are uniform across platforms; a URL keeps its "//".
								setupProp.setProperty(name, value.indexOf("://") != -1 ? value : cleanPathSeparator(value));
							}
						}
					}
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
		} 
		return setupProp;		
	}
	
	public void setAdminDatabasePoolName(String adminDatabasePoolName) {
		this.adminDatabasePoolName = adminDatabasePoolName;
	}
	
	public void setDeleteFiles(String deleteFiles) {
		this.deleteFiles = deleteFiles;
	}
	
	public void setDeleteProperties(String deleteProperties) {
		this.deleteProperties = deleteProperties;
	}
	
	public void setDeliverArchives(String deliverArchives) {
		this.deliverArchives = deliverArchives;
	}
	
	public void setDeliverFileList(String deliverFileList) {
		this.deliverFileList = deliverFileList;
	}
	
	public void setDependencyList(String dependencyList) {
		this.dependencyList = dependencyList;
	}
	
	public void setDoCleanup(String doCleanup) {
		this.doCleanup = doCleanup;
	}
	
	public void setDoSqlUpdate(String doSqlUpdate) {
		this.doSqlUpdate = doSqlUpdate;
	}
	
	public void setExecuteClassList(String executeClassList) {
		this.executeClassList = executeClassList;
	}
	
	public void setFilesToCopy(String filesToCopy) {
		this.filesToCopy = filesToCopy;
	}
	
	public void setImportProperties(String importProperties) {
		this.importProperties = importProperties;
	}
	
	public void setInsertProperties(String insertProperties) {
		this.insertProperties = insertProperties;
	}
	
	public void setPropertiesFile(String propertiesFile) {
		this.propertiesFile = propertiesFile;
	}
	
	public void setReplaceValueInFileList(String replaceValueInFileList) {
		this.replaceValueInFileList = replaceValueInFileList;
	}
	
	public void setReplaceVariablesInFileList(String replaceVariablesInFileList) {
		this.replaceVariablesInFileList = replaceVariablesInFileList;
	}
	
	public void setLoadPropertiesFileList(String loadPropertiesFileList) {
		this.loadPropertiesFileList = loadPropertiesFileList;
	}
	
	public void setRestart(String restart) {
		this.restart = restart;
	}
	
	public void setSqlArchive(String sqlArchive) {
		this.sqlArchive = sqlArchive;
	}
	
	public void setUpdateProperties(String updateProperties) {
		this.updateProperties = updateProperties;
	}
	
	public void setUpgradeServiceSARName(String upgradeServiceSARName) {
		this.upgradeServiceSARName = upgradeServiceSARName;
	}
	
	public void setXMLConversion(String xmlConversion) {
		this.xmlConversion = xmlConversion;
	}
	
	/**
	 * An empty value restores the default insert; a null value throws NullPointerException at the
	 * equals test.
	 */
	public void setSuccessfulUpdateSQL(String successfulUpdateSQL) {
		this.successfulUpdateSQL = successfulUpdateSQL;
		if (this.successfulUpdateSQL.equals(""))
			this.successfulUpdateSQL = "INSERT INTO DBUPDATE (SCRIPTNAME, IS_APPLIED) VALUES (?, 1)";
	}
	
	public void setXSLArchive(String xslArchive) {
		this.xslArchive = xslArchive;
	}
	
	public void setXSLUserName(String xslUserName) {
		this.xslUserName = xslUserName;
	}
	
	public void setXSLPassword(String xslPassword) {
		this.xslPassword = xslPassword;
	}
	
	public void setPhase(String phase) {
		this.phase = phase;
	}
	
	public void setIgnoreSqlErrorList(String ignoreSqlErrorList) {
		this.ignoreSqlErrorList = ignoreSqlErrorList;
	}
	
	public void setSqlExecuteLogic(String sqlExecuteLogic) {
		this.sqlExecuteLogic = sqlExecuteLogic;
	}
	
	public void setWindowsDeliverFileList(String windowsDeliverFileList) {
		this.windowsDeliverFileList = windowsDeliverFileList;
	}
	
	public void setUnixDeliverFileList(String unixDeliverFileList) {
		this.unixDeliverFileList = unixDeliverFileList;
	}
	
	/**
	 * Records one script as applied with successfulUpdateSQL and commits, since getConnection
	 * turns auto-commit off. Returns false when connecting, preparing or executing fails; errors
	 * while closing are only logged and do not change the result.
	 */
	protected boolean setScriptLoaded(String dataPoolName, String sqlName) {
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = getConnection(dataPoolName);
			stmt = conn.prepareStatement(successfulUpdateSQL);
			stmt.setString(1, sqlName);
			stmt.executeUpdate();
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally {
			if (stmt != null) {
				try {stmt.close();} catch (Exception e) {log.error(e.getMessage());}
			}
			if (conn != null) {
				try {conn.close();}catch (Exception e) {log.error(e.getMessage());}
			}
		
		}
			return true;
	}
	
	public void startService() {
		//Initialize the logger
		if (log == null)
			log = Logger.getLogger(CLASS_NAME);
		// Directories are normalized before replaceAllConfigProperties because list parsing and
		// substitution insert them into paths.
		cleanUpRelativePaths();
		//Replace all configuration properties
		replaceAllConfigProperties();
		
		//Start installation
		if (phase.equalsIgnoreCase("first"))
			doFirstPhase();
		else if (phase.equalsIgnoreCase("second"))
			doSecondPhase();
		else {
			doFirstPhase();
			doSecondPhase();
		}
		// unDeploySelf is given true whatever the phases returned, so cleanup depends only on
		// doCleanup.
		unDeploySelf(true);
		if (restart.equalsIgnoreCase("true")) {
			log.info("Restarting application server...please wait");
			// Pending finalizers run first because Runtime.halt ends the JVM at once, without
			// shutdown hooks or finalization; the exit status is 2.
			System.runFinalization();
			Runtime.getRuntime().halt(2);
		}
	}

	public void stopService() {
		
	}
	
	/**
	 * Returns true when DBUPDATE has no row for the script or the first matching row has
	 * IS_APPLIED 0, and false for any other flag. A query error is tolerated only when its message
	 * contains "Table unknown" and the script is upgrade001.sql, letting that script run before
	 * the tracking table exists. Every other error returns false, so the script is skipped.
	 */
	protected boolean checkScript(String dataPoolName, String script) {
		boolean processOk = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection dbConn = null;
		try {
			dbConn = getConnection(dataPoolName);
			stmt = dbConn.prepareStatement("SELECT * FROM DBUPDATE WHERE SCRIPTNAME = ?");
			stmt.setString(1, script);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int flag = rs.getInt("IS_APPLIED");
				if (flag == 0)
					processOk = true;
			} else {
				processOk = true;
			}
		} catch (Exception e) {
			if ((e.getMessage().indexOf("Table unknown")!= -1)&&(script.equals("upgrade001.sql"))) {
				processOk = true;
			} else {
				log.error("Error in determining if script is valid to process!");
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			}catch (SQLException sqle){
				sqle.printStackTrace();
				log.error("Error trying to close objects!");
			}
			try {
				if (dbConn != null)
					dbConn.close();
			}catch (SQLException sqle){
				sqle.printStackTrace();
				log.error("Error trying to close connection!");
			}
		}
		if (processOk)
			log.info("Script '"+ script +"' needs to be applied...");
		else
			log.info("Script '"+ script +"' has already been applied...skipping");
		return processOk;
	}
	
	/**
	 * Turns the platform separator into '/' and then collapses "//" to '/' in one left-to-right
	 * pass. On Windows "C:\srv\\x" becomes "C:/srv//x" and then "C:/srv/x", while "a///b" becomes
	 * "a//b". On Unix File.separator is already '/', so only the second step changes anything.
	 */
	protected String cleanPathSeparator(String path) {
		if (path == null)
			return path;
		path = replace(path, File.separator, "/");
		path = replace(path, "//","/");
		return path;
	}
	
	/**
	 * Must run before any list is parsed, since translateDirectories inserts these values into
	 * paths.
	 */
	protected void cleanUpRelativePaths() {
		SERVER_DB_DIR = cleanPathSeparator(SERVER_DB_DIR);
		SERVER_DEPLOY_DIR = cleanPathSeparator(SERVER_DEPLOY_DIR);
		SERVER_HOME_DIR = cleanPathSeparator(SERVER_HOME_DIR);
		SERVER_LIB_DIR= cleanPathSeparator(SERVER_LIB_DIR);
		SERVER_TEMP_DIR = cleanPathSeparator(SERVER_TEMP_DIR);
		HOME_DIR = cleanPathSeparator(HOME_DIR);
	}
	
	/**
	 * Copies each source to its target from the "from=to" entries of filesToCopy; either side may
	 * be wrapped as ifexists(...) or ifnotexists(...). The HashMap gives no defined copy order,
	 * and a source listed twice keeps only its last target. An IOException from a copy is logged
	 * as a warning and the loop goes on, while any other exception, such as a condition missing
	 * its ')', returns false at once.
	 */
	protected boolean copyFiles() {
		log.info("Starting copy process.");
		HashMap filesMap = parseFileList(filesToCopy);
		Set keySet = filesMap.keySet();
		Object[] keys = keySet.toArray();

		for(int i = 0; i < keys.length; i++) {
			String fromFile = (String) keys[i];
			String toFile=  (String) filesMap.get(fromFile);
			String origToFileName = toFile;
			String origFromFileName = fromFile;
			try {
				// The target is checked first: "ifnotexists(/etc/app.conf)" makes the copy happen
				// only when that file is absent, so an existing file is not overwritten.
				toFile = conditionalCheck(toFile);
				if (toFile != null) {
					fromFile = conditionalCheck(fromFile);
					if (fromFile != null) {
						log.info("Copying file '" +fromFile + "' to '"+ toFile+ "'");
						AutoUpgradeFile.copy(fromFile, toFile);
					}else {
						log.info("Condition '" + origFromFileName +"' was met.  File not copied");
					}
				}else {
					log.info("Condition '" + origToFileName +"' was met.  File not overwritten");
				}
			}catch(IOException ioe) {
				log.warn("Unable to copy '"+ fromFile + "' to '" + toFile + "'"+	" Reason: " + ioe.getMessage());
			}catch(Exception e) {
				log.error("Copy '"+ fromFile + "' to '" + toFile + "' failed."+ " Reason: " +e.getMessage());
				return false;
			}
		}
		log.info("Copy file process completed.");
		return true;
	}
	
	/**
	 * Evaluates an optional existence guard. "ifexists(/a/b)" returns "/a/b" when that file or
	 * directory exists and null otherwise, and "ifnotexists(/a/b)" does the reverse. Any other
	 * text comes back trimmed. Null tells the caller to skip the action, and a null argument
	 * throws NullPointerException.
	 */
	protected String conditionalCheck(String fileCondition) throws Exception {
		fileCondition = fileCondition.trim();
		if (fileCondition.startsWith("ifexists(")) {
			String fileName = stripStatement(fileCondition, "ifexists(");
			File f = new File(fileName);
			if (f.exists()) {
				return fileName;
			}else{
				return null;
			}
		}else if (fileCondition.startsWith("ifnotexists(")) {
			String fileName = stripStatement(fileCondition, "ifnotexists(");
			File f = new File(fileName);
			if (f.exists()) {
				return null;
			}else {
				return fileName;
			}
		}else{
			return fileCondition;
		}
	}
	
	/**
	 * Returns the text between the statement prefix and the first ')': for "ifexists(/x/y)z" it
	 * returns "/x/y" and drops "z". A path that itself contains ')' is cut short at it.
	 */
	protected String stripStatement(String condition, String statement) throws Exception {
		condition = condition.substring(statement.length());
		int pos = condition.indexOf(")");
		if (pos != -1) {
			condition = condition.substring(0, pos);
		} else {
			throw new Exception("Invalid condition.  Must end with a ')'");	
		}
		return condition;
	}
	
	/**
	 * Returns the new instance, or null after printing the stack trace when reflection fails. The
	 * only caller then fails at instance.getClass(), and its catch turns that into a false result.
	 */
	protected Object createObject(Constructor constructor, Object[] arguments) {
		Object object = null;
		try {
			object = constructor.newInstance(arguments);
			return object;
			
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return object;	
	}
	
	/**
	 * sqlArchive lists "archive=pool" pairs. For each archive found on the class path, .sql
	 * entries not yet recorded as applied are read, their %name% placeholders are filled from the
	 * loaded properties, and the set is handed to sqlExecuteLogic for that pool. A failure in one
	 * archive makes the result false, but later archives are still processed.
	 */
	protected boolean databaseUpdates() {
		boolean success=true;
		HashMap filesMap = parseFileList(sqlArchive);
		Set keySet = filesMap.keySet();
		Object[] keys = keySet.toArray();
		InputStream in = null;
		//Load the properties
		Properties allSystemProperties = loadPropertiesFiles();
		if (allSystemProperties == null)
			return false;
		
		for(int i = 0; i < keys.length; i++) {
			String sqlArchiveName = (String) keys[i];
			String dataPoolName = (String) filesMap.get(sqlArchiveName);
			boolean doCheck = false;
			try {
				// Only the admin pool gets the extra per-script checkScript query, and only there
				// does sqlExecution record successes in DBUPDATE; other pools are filtered only by
				// getLoadedScripts.
				if (dataPoolName.equals(adminDatabasePoolName))
					doCheck = true;
				ArrayList loadedScripts = getLoadedScripts(dataPoolName);
				if (doSqlUpdate.equalsIgnoreCase("true")) {
					try {
						log.info("Starting database update process.");
						log.info("Reading sql archive '" +sqlArchiveName +"'");
						// A missing archive makes getResource return null; getFileFromURL then
						// throws, the outer catch logs it, and the result becomes false.
						URL url = Thread.currentThread().getContextClassLoader().getResource(sqlArchiveName);
						String zipSourceName = getFileFromURL(url);
						log.info("Reading zip file: '" + zipSourceName + "'");
	
						ZipFile zipFile = new ZipFile(zipSourceName);
						Enumeration enumeration = zipFile.entries();
						ZipEntry ze = null;
						//Use a tree map so that the files get executed in the correct sequence
						TreeMap sqlFiles = new TreeMap();
						while (enumeration.hasMoreElements()) {
							try {
								ze = (ZipEntry) enumeration.nextElement();
								if (!ze.isDirectory()) {
									String zeName = ze.getName();
									// Entry names include any folder path inside the zip, so a
									// script stored as "db/a.sql" is matched against DBUPDATE as
									// "db/a.sql".
									if (!loadedScripts.contains(zeName)) {
										if (zeName.endsWith(".sql")) {
											boolean executeOk = true;
											if (doCheck) {
												if (!checkScript(dataPoolName, zeName)) {
													executeOk = false;
												}
											}
											if (executeOk) {
												// The bytes are decoded with the platform default
												// charset.
												String sql = new String(AutoUpgradeZip.readZipFile(zipFile, zeName));
												sql = replacePropertiesInString(allSystemProperties, sql);			
												// Keys sort as plain strings, so "upgrade010.sql"
												// follows "upgrade009.sql" but "upgrade10.sql" would
												// come before "upgrade9.sql"; zero-padded names keep
												// numeric order.
												sqlFiles.put(zeName, sql);
											}
										}
									}
								}
							} catch (IOException ioe) {
								ioe.printStackTrace();
								success = false;
								// A read error abandons the rest of this archive's entries, but
								// the scripts already collected are still run below.
								break;
							}
						}
						// an unread script or an earlier archive's failure is not overwritten
						success = sqlExecuteLogic(sqlFiles, dataPoolName) && success;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						success = false;
					} finally {
						try {
							if (in != null)
								in.close();
						} catch (IOException ioe) {log.error(ioe.getMessage());}
					}
					log.info(dataPoolName +" database update process completed.");
				}				
			} catch (Exception e) {
				log.error("Error occured in updating database: " + e.getMessage());
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Splits scripts into plain ones and those named in sqlExecuteLogic rules. Plain scripts run
	 * first in name order, and each failure is only logged; then each rule runs in its listed
	 * order. With an ifSuccess script, thenDo follows if it succeeded and elseDo if it failed;
	 * with an ifNotSuccess script the branches swap. A rule with both uses only ifSuccess. The
	 * result is false only when an exception escapes the rule phase.
	 */
	protected boolean sqlExecuteLogic(TreeMap sqlFiles, String dataPoolName) { 
		ArrayList ignorableErrors = parseSingleFiles(ignoreSqlErrorList);
		ArrayList sqlLogicBlock = parseSingleFiles(sqlExecuteLogic);
		TreeMap tmpMap = new TreeMap();
		ArrayList testCases = new ArrayList(); 
		for(int i = 0; i < sqlLogicBlock.size(); i++) {
			testCases.add(new AddonSqlLogic((String) sqlLogicBlock.get(i)));
		}
		//process succes, not success first in order to handle the thendo, elsedo
		for(int i = 0; i < testCases.size(); i++) {
			AddonSqlLogic asl = (AddonSqlLogic) testCases.get(i);
			if (asl.getIfSuccess() != null) {
				// A rule script that is not in sqlFiles (absent or already applied) still gets a
				// key here with a null value; its rule is then skipped below.
				tmpMap.put(asl.getIfSuccess(), sqlFiles.get(asl.getIfSuccess()));
				// A script named in two rules is removed from sqlFiles at its first mention, so
				// the second mention stores null over its text here.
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
			if (asl.getElseDo() != null){
				tmpMap.put(asl.getElseDo(), sqlFiles.get(asl.getElseDo()));
				sqlFiles.remove(asl.getElseDo());
			}
		}
		
		Set keySet = sqlFiles.keySet();
		Object[] keys = keySet.toArray();
		for (int i = 0; i < keys.length; i++) {
			try {
				String scriptName = (String) keys[i];			
				String sql = (String) sqlFiles.get(scriptName);
				// A failed plain script is only logged; the loop goes on and the method can still
				// return true.
				if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors)) {
					log.error("Unable to execute '"+ scriptName +"' against database '"+ dataPoolName+"'");
				}
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		
		}
		
		for(int i = 0; i < testCases.size(); i++) {
			try {
				AddonSqlLogic asl = (AddonSqlLogic) testCases.get(i);
				if (asl.getIfSuccess() != null) {
					String scriptName = asl.getIfSuccess();
					// A null text means the guarded script was absent or already applied, so the
					// whole rule, branches included, is skipped.
					if (tmpMap.get(scriptName) != null) {
						String sql = (String) tmpMap.get(scriptName);  
						if (sqlExecution(scriptName, sql, dataPoolName, ignorableErrors)) {
							if (asl.getThenDo() != null) {
								scriptName = asl.getThenDo();
								// A branch script that was absent or already applied has null text
								// here; executeSql treats null as success, so the branch is
								// reported as run.
								sql = (String) tmpMap.get(scriptName);
								if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors)) {
									log.error("Unable to execute " + asl.getOriginalLogic());
								}
							}
						} else if (asl.getElseDo() != null) {
							scriptName = asl.getElseDo();
							sql = (String) tmpMap.get(scriptName);
							if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors)) {
								log.error("Unable to execute " + asl.getOriginalLogic());
							}						
						}
					}
				} else if (asl.getIfNotSuccess() != null) {
					String scriptName = asl.getIfNotSuccess();
					if (tmpMap.get(scriptName) != null) {
						String sql = (String) tmpMap.get(scriptName);
						if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors)) {
							if (asl.getThenDo() != null) {
								scriptName = asl.getThenDo();
								sql = (String) tmpMap.get(scriptName);
								if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors)) {
									log.error("Unable to execute " + asl.getOriginalLogic());
								}
							}
						} else if (asl.getElseDo() != null) {
							scriptName = asl.getElseDo();
							sql = (String) tmpMap.get(scriptName);
							if (!sqlExecution(scriptName, sql, dataPoolName, ignorableErrors)) {
								log.error("Unable to execute " + asl.getOriginalLogic());
							}							
						}
					}
				}
			} catch (Exception e) {
				// In the rule phase any exception, including a failed DBUPDATE record, stops the
				// remaining rules and returns false.
				log.error(e.getMessage());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Runs one script, tolerating SQL errors when its name appears verbatim as an item of
	 * ignoreSqlErrorList, e.g. "drop_old.sql;seed.sql". After success against the admin pool it
	 * records the script in DBUPDATE and throws IOException if that record cannot be written;
	 * other pools keep no record.
	 */
	protected boolean sqlExecution(String scriptName, String sql, String dataPoolName, ArrayList ignorableErrors) throws IOException {
		log.info("Running upgrade script " + scriptName + " against data pool " + dataPoolName);
		boolean ignoreErrors = false;
		if (ignorableErrors.contains(scriptName)) {
			log.info("Ignoring possible errors in script '"+ scriptName +"'");
			ignoreErrors = true;
		}
		if (executeSql(dataPoolName, sql, ignoreErrors)) {
			if (dataPoolName.equals(adminDatabasePoolName)) {
				if (!setScriptLoaded(dataPoolName, scriptName))
					throw new IOException("Script table update failed for '" + scriptName + "'");
			}
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Deletes each path in deleteFiles, each optionally guarded with ifexists(...) or
	 * ifnotexists(...). It waits one second before starting and half a second after each deletion.
	 * Unlike copyFiles, the first failure of any kind returns false and leaves the rest of the
	 * list in place.
	 */
	protected boolean deleteFiles() {
		try{Thread.currentThread().sleep(1000);} catch(Exception e) {}
		ArrayList fileNames = parseSingleFiles(deleteFiles);
		for(int i = 0; i < fileNames.size(); i++) {
			String file = (String) fileNames.get(i);
			String origFileName = file;
			try {
				file = conditionalCheck(file);
				if (file!= null) {
					log.info("Deleting file '"+ file + "'");
					AutoUpgradeFile.delete(file);
					try{Thread.currentThread().sleep(500);} catch(Exception e) {}
				}else {
					log.info("File not deleted because condition '" + origFileName +"' was met.");
				}
			}catch(IOException ioe) {
				log.error("*********************************************************");
				log.error("Unable to delete '"+ file + "'");
				log.error("*********************************************************");
				ioe.printStackTrace();
				return false;
			}catch(Exception e) {
				log.error("*********************************************************");
				log.error("Delete failed '"+ file + "' Reason: " + e.getMessage());
				log.error("*********************************************************");
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Writes each "resource=destination" pair from deliverArchives to disk, creating parent
	 * directories first and preferring the rewritten text in filesReadIn. A missing resource or an
	 * IOException returns false at once, leaving earlier archives already written. Destinations
	 * here take no ifexists/ifnotexists guard.
	 */
	protected boolean deployServices() {
		log.info("Deploying services");
		InputStream in = null;
		FileOutputStream fos = null;
		String fromFile = "";
		String toFile = "";
		try {
			HashMap fileList = parseFileList(deliverArchives);
			Set keySet = fileList.keySet();
			Object[] keys = keySet.toArray();
			for(int i = 0; i < keys.length; i++) {
				fromFile = (String) keys[i];
				toFile = (String) fileList.get(fromFile);
				if (!filesReadIn.containsKey(fromFile))
					in = Thread.currentThread().getContextClassLoader().getResourceAsStream(fromFile);
				else 
					in = new ByteArrayInputStream(((String) filesReadIn.get(fromFile)).getBytes());
				if (in != null) {
					log.info("Deploying '"+fromFile+"' to '" +toFile +"'");
					AutoUpgradeFile.createDirs(toFile);
					fos = new FileOutputStream(toFile);
					AutoUpgradeFile.copy(in, fos);
				} else {
					log.error("File '"+ fromFile +"' does not exist in sar");
					return false;
				}
			}	
		}catch(IOException io) {
			log.error("*********************************************************");
			log.error("Unable to deploy new archive file '"+ fromFile + "'");
			log.error("*********************************************************");
			io.printStackTrace();
			return false;
		}finally {
			try {
				in.close();
				fos.close();
			}catch(Exception e){}
		}
		return true;
	}
	
	/**
	 * Calls the inherited destroy lifecycle method; any exception is only logged.
	 */
	protected void destroySelf() {
		try{
			destroy();
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}
	
	/**
	 * Runs the disk steps in a fixed chain, each only if the previous one returned true.
	 * replaceVariablesInFiles must come before doXSLTTransformation and installNewFiles because
	 * both read its rewritten text from filesReadIn. replaceValuesInFile follows installNewFiles,
	 * so it edits the freshly delivered files. Returns true only when all six steps succeed.
	 */
	protected boolean doFirstPhase() {
		if (SERVER_DEPLOY_DIR != null) {
			if (copyFiles()) {
				log.info("Copy of files successful");
				if (replaceVariablesInFiles()) {
					log.info("Replacement of variables in files successful");
					if (doXSLTTransformation()) {
						log.info("XML converstion was successful");
						if (installNewFiles()) {
							log.info("Delivery of new files successful");
							if (replaceValuesInFile()) {
								log.info("String replacements in files successful");
								if (deleteFiles()) {
									log.info("File removals successful");
									return true;
								} else
									log.error("Unable to delete files");
							}else
								log.error("Unable to do replacements in files");
						}else
						       log.error("Unable to deliver new files");
					}else
						log.error("Unable to transform XML source files");
				}else
					log.error("Unable to replace relative paths in files");
			}else
				log.error("Unable to copy files");
			} else
				log.error("Unable to locate server deploy directory");
		return false;
	}
	
	/**
	 * Runs the second chain in the same stop-at-first-failure way. propertiesUpdates goes first so
	 * that classes run by executeClasses see the updated system properties. When executeClasses
	 * runs any class, it re-applies property substitution before the XSL, SQL and archive steps
	 * read their settings.
	 */
	protected boolean doSecondPhase() {
			if (propertiesUpdates()) {
				log.info("Properties update successful");
				if (executeClasses()) {
					log.info("Program execute successful");
					if (deliverXSLFiles()) {
						log.info("New XSL files have been delivered");
						if (databaseUpdates()) {
							log.info("Database updates successful");
							if (deployServices()) {
								log.info("Service deployment successful");
								return true;
							}else
								log.error("Unable to deploy services");
						}else
							log.error("Unable to update database");
					}else
						log.error("Unable to deliver XSL files");
				} else
					log.error("Failed to invoke external class");
			} else
				log.error("Unable to update properties file");
			
		return false;
	}
	
	/**
	 * xslArchive lists "archive=directory" pairs. Each .xsl entry is decoded as UTF-8, has its
	 * %name% placeholders filled, and is passed to writeXSLFile under the directory plus the
	 * entry's path inside the zip: directory "/xsl" and entry "core/a.xsl" give "/xsl/core/a.xsl".
	 * The balancer is started once before the archives and stopped in the finally block whatever
	 * happens.
	 */
	protected boolean deliverXSLFiles() {
		boolean success=true;
		HashMap filesMap = parseFileList(xslArchive);
		Set keySet = filesMap.keySet();
		Object[] keys = keySet.toArray();
		Properties allSystemProperties = loadPropertiesFiles();
		if (allSystemProperties == null)
			return false;
		//we didn't specify any xsl file to deliver, so skip
		if (keys.length == 0)
			return true;
		XSLLoadBalancer balancer = null;
		try {
			balancer = new XSLLoadBalancer(adminDatabasePoolName);
			balancer.start();
			for(int i = 0; i < keys.length; i++) {
				String xslArchiveName = (String) keys[i];
				String xslDirectoryName = (String) filesMap.get(xslArchiveName);
				cleanPathSeparator(xslDirectoryName);
				// Adding a trailing '/' lets the entry name be appended directly, so "/xsl"
				// becomes "/xsl/".
				if (!xslDirectoryName.endsWith("/"))
					xslDirectoryName = xslDirectoryName + "/";
				try {
					InputStream in = null;
					try {
						log.info("Starting XSL file update process.");
						log.info("Reading xsl archive '" +xslArchiveName +"'");
						URL url = Thread.currentThread().getContextClassLoader().getResource(xslArchiveName);
						String zipSourceName = getFileFromURL(url);
		
						ZipFile zipFile = new ZipFile(zipSourceName);
						Enumeration enumeration = zipFile.entries();
						ZipEntry ze = null;
						while (enumeration.hasMoreElements()) {
							try {
								ze = (ZipEntry) enumeration.nextElement();
								if (!ze.isDirectory()) {
									String zeName = ze.getName();
									if (zeName.endsWith(".xsl")) {
										String xsl = new String(AutoUpgradeZip.readZipFile(zipFile, zeName), "UTF-8");
										xsl = replacePropertiesInString(allSystemProperties, xsl);
										String xslFileName = xslDirectoryName + zeName;
										log.info("Saving xsl file "+ zeName +" to " + xslFileName);
										// writeXSLFile returns true or throws, so a write failure
										// reaches the catch below, which stops this archive and
										// marks the result false; later archives are still tried.
										if (!writeXSLFile(balancer, xsl, xslFileName))
											return false;
										try{Thread.sleep(500);} catch(Exception e) {log.error(e.getMessage());}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								success = false;
								break;
							}
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
						success = false;
					} finally {
						try {
							if (in != null)
								in.close();
						} catch (IOException ioe) {log.error(ioe.getMessage());}
					}
					log.info(xslArchiveName +" file XSL delivery process completed.");
				} catch (Exception e) {
					log.error("Error occured in delivery of XSL: " + e.getMessage());
					success = false;
				}
			}
			return success;
		} catch (Exception e) {
			log.error("Error getting XSLLoadBalancer: " + e.getMessage());
			return false;	
		}finally {
			if (balancer != null) {
				try {
					balancer.stopBalancer();
				} catch (Throwable t) {
					log.error(t.getMessage());
				}
			}
		}
	}
	
	/**
	 * Any exception from writeFileGlobal passes to the caller unchanged; true is returned only
	 * after a write that threw nothing.
	 */
	protected boolean writeXSLFile(XSLLoadBalancer balancer, String xsl, String xslFileName) throws Exception {
		try {
			balancer.writeFileGlobal(xslFileName, xsl, xslUserName, xslPassword);
		}catch (Exception e) {
			throw e;
		}
		return true;
	}
	
	/**
	 * Each xmlConversion entry has the form "xml:xsl=destination". The split uses the last ':', so
	 * a drive letter survives: "C:/in/a.xml:conv.xsl" gives the XML "C:/in/a.xml" and the
	 * stylesheet "conv.xsl". The XML path may carry an ifexists/ifnotexists guard, and the
	 * stylesheet comes from filesReadIn or the class path. Any failure, including a missing
	 * stylesheet or a null result from the transformer, returns false and skips the remaining
	 * entries.
	 */
	protected boolean doXSLTTransformation() {
		HashMap filesMap = parseFileList(xmlConversion);
		Set keySet = filesMap.keySet();
		Object[] keys = keySet.toArray();
		String xmlSource = "";
		String xslSource = "";
		String destination = "";
		for(int i = 0; i < keys.length; i++) {
			String sources = (String) keys[i];
			destination =(String) filesMap.get(sources);
			//parse the sources for the xml/xsl document
			int pos = sources.lastIndexOf(":");
			String origXmlSource = "";
			if (pos != -1) {
				xmlSource = sources.substring(0, pos);
				origXmlSource = xmlSource;
				xslSource = sources.substring(pos + 1);
			} else {
				// An entry without ':' stops the whole method, not just this entry.
				log.error("Invalid xml/xsl source: "+ sources);
				return false;
			}
			InputStream xmlIn = null;
			InputStream xslIn = null;
			try {
				xmlSource = conditionalCheck(xmlSource);
				if (xmlSource != null) {
					if (!filesReadIn.containsKey(xslSource))
						xslIn = Thread.currentThread().getContextClassLoader().getResourceAsStream(xslSource);
					else
						xslIn = new ByteArrayInputStream(((String) filesReadIn.get(xslSource)).getBytes());
					if (xslIn != null) {
						xmlIn = new FileInputStream(xmlSource);
						log.info("Converting " + xmlSource + " to " + destination + " using "+ xslSource);
						AutoUpgradeTransformer transformer = new AutoUpgradeTransformer();
						StringBuffer sb = transformer.transform(xmlIn, xslIn, null);	
						if (sb != null) {
							// The output string is written with the platform default charset.
							AutoUpgradeFile.write(sb.toString().getBytes(), destination);
						} else 
							return false;
					} else {
						log.error("File '"+ xslSource +"' does not exist in sar");
						return false;
					}
				} else {
					log.info("Transformation of '"+ xslSource +"' skipped because condition '"+ origXmlSource + "' was met.");
				}
			}catch(Throwable e) {
				log.error("Error in XSL Transformation: " + e.getMessage());
				e.printStackTrace();
				return false;
			}finally{
				try{
					if (xslIn != null)
						xslIn.close();
					if (xmlIn != null)
						xmlIn.close();
				}catch(Exception e) {log.error(e.getMessage());}
			}
		}
		return true;
	}
	
	/**
	 * executeClassList holds "className=methodName" pairs, and a bare class name runs its method
	 * named "run". Each class needs a public no-argument constructor. The first public method with
	 * the given name, in getMethods order, which is not defined, is invoked with no arguments, so
	 * a method that takes parameters fails the call. Any failure returns false and skips the
	 * remaining classes; a missing method is only a warning.
	 */
	protected boolean executeClasses() {
		int c;
		if (!executeClassList.equals("")) {
			HashMap classes = parseFileList(executeClassList);
			Set keySet = classes.keySet();
			Object[] classObj = keySet.toArray();
			for(c = 0; c < classObj.length; c++) {
				String className = (String) classObj[c];
				String methodName = (String) classes.get(className);
				if ((methodName == null)|| (methodName.equals("")))
					methodName = "run";
				try {
					Class clazz;
					// Class.forName resolves the name through the class loader that loaded this
					// class.
					clazz = Class.forName(className);
					Class[] paramTypes = new Class[0];
					Constructor construct = clazz.getConstructor(paramTypes);
					Object[] args = new Object[0];
					Object instance = createObject(construct, args);
					clazz = instance.getClass(); 
					Method[] methods = clazz.getMethods();
					int i;
					Method runMethod = null;
					//Search the method array for the specified execution method
					for (i = 0; i < methods.length; i++) {
						if (methods[i].getName().equals(methodName)) {
							runMethod = methods[i];
							break;
						}
					}
					if (runMethod != null) {
						log.info("Executing " + className + " " + methodName + "() method");
						runMethod.invoke(instance);
					} else {
						log.warn(className + " does not contain a " + methodName + "() method!");
					}
				} catch (Exception e) {
					log.error(className + " threw " + e.getMessage());
					e.printStackTrace();
					return false;
				}		
			}
			//Reload all properties since they may or may not have changed
			replaceAllConfigProperties();
		}
		return true;
	}
	
	protected boolean executeSql(String dataPoolName, String sqlContents, boolean ignoreErrors) {
		boolean success = true;
		if (sqlContents != null) {
			int commaPos;
			String query = null;
			Connection dbConn = null;
			Statement stmt = null;
			boolean sqlCommit = false;
			try {
				dbConn = getConnection(dataPoolName);
				sqlContents = removeComments(sqlContents, "/*", "*/");
				stmt = dbConn.createStatement();
				while ((sqlContents != null) && (sqlContents.length() != 0)) {
					try {
						// The split does not look at quotes, so a ';' inside a string literal ends
						// the statement there, and "--" line comments stay in the text.
						commaPos = sqlContents.indexOf(';');
						if (commaPos != -1) {
							query = sqlContents.substring(0, commaPos);
							query = query.trim();
							String normalizedQuery = query.toLowerCase();
							boolean checkRowCount = false;
							if ((normalizedQuery.startsWith("update"))||
								(normalizedQuery.startsWith("insert"))) {
								checkRowCount = true;
							} 
							// The remaining text is advanced before executing, so a failing
							// statement is not retried on the next pass.
							sqlContents = sqlContents.substring(commaPos + 1);
							sqlCommit = query.equalsIgnoreCase("commit");
							if (!sqlCommit) {
								if (!query.equals("")) {
									int rows = stmt.executeUpdate(query);
									dbConn.commit();
									// For example, "update t set a=1 where id=9" matching no row
									// returns 0, so success turns false while later statements
									// still run.
									if ((checkRowCount)&&
										(rows < 1)) {
										success = false;
									}
								}
							}
						} else if (sqlContents.trim().length() != 0) {
							// the last statement may lack its semicolon
							sqlContents = sqlContents + ";";
						} else {
							break;
						}
					} catch (SQLException e) {
						if (ignoreErrors) {
							log.info("An expected error occured while executing sql '"+ query +"' do to '" + e.getMessage() +"'. Sql updates will continue normally.");
						} else {
							log.error("*********************************************************");
							log.error("Unable to execute sql statement: '" + query +"'. Reason: " + e.getMessage());
							log.error("*********************************************************");
							success = false;
						}
					}
				}
				stmt.close();
				stmt = null;
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			} finally {
				try {
					if(dbConn != null)
						dbConn.close();
					if (stmt != null)
						stmt.close();
				} catch (Exception e) {log.error("Unable to close connection");}
			}
		}
		return success;
	}
	
	/**
	 * Installs deliverFileList on every platform first, then the Windows or Unix list chosen by
	 * isWindowsPlatform; a failure in the common list skips the platform list.
	 */
	protected boolean installNewFiles() {
		log.info("Installing new files");
		HashMap fileList = parseFileList(deliverFileList);
		if(!doFileInstall(fileList))
			return false;
		String platformSpecificFiles = "";
		if (isWindowsPlatform()) {
			log.info("Installing Windows specific files");
			platformSpecificFiles = windowsDeliverFileList;
		} else {
			log.info("Installing Unix specific files");
			platformSpecificFiles= unixDeliverFileList;
		}
		fileList = parseFileList(platformSpecificFiles);
		if (!doFileInstall(fileList))
			return false;
		return true;
	}
	
	/**
	 * Copies each "resource=destination" pair, taking text from filesReadIn before the class path
	 * and creating parent directories. The destination may be wrapped in ifexists/ifnotexists, and
	 * a null result skips that file with a log line. A missing resource or any write error returns
	 * false at once, so files already copied stay delivered.
	 */
	protected boolean doFileInstall(HashMap fileList) {
		InputStream in = null;
		FileOutputStream fos = null;
		String fromFile = "";
		String toFile = "";
		try {
			Set keySet = fileList.keySet();
			Object[] keys = keySet.toArray();
			for(int i = 0; i < keys.length; i++) {
				fromFile = (String) keys[i];
				toFile = (String) fileList.get(fromFile);
				String origToFileName = toFile;
				toFile = conditionalCheck(toFile);
				if (toFile !=null) {
					log.info("Installing '"+fromFile+"' to '" +toFile +"'");
					if (!filesReadIn.containsKey(fromFile))
						in = Thread.currentThread().getContextClassLoader().getResourceAsStream(fromFile);
					else 
						in = new ByteArrayInputStream(((String) filesReadIn.get(fromFile)).getBytes());
					if (in != null) {
						AutoUpgradeFile.createDirs(toFile);
						try {
							fos = new FileOutputStream(toFile);
							AutoUpgradeFile.copy(in, fos);
						}catch(IOException ioe) {
							log.error(ioe.getMessage());
							return false;
						}
						finally {
							if (fos != null)
								fos.close();
							if (in != null)
								in.close();
						}
					} else {
						log.error("File '"+ fromFile +"' does not exist in sar");
						return false;
					}
				} else {
					log.info("File '"+ fromFile +"' was not delivered because condition '" + origToFileName + "' was met");
				}
			}	
		}catch(IOException io) {
			log.error("*********************************************************");
			log.error("Unable to deliver new file '"+ fromFile + "' Reason: " +io.getMessage());
			log.error("*********************************************************");
			return false;
		}catch(Exception e) {
			log.error("*********************************************************");
			log.error("Error in file delivery '"+ fromFile + "' Reason: " +e.getMessage());
			log.error("*********************************************************");
			return false;
		}finally {
			try {
				if (in != null)
					in.close();
			}catch(Exception e){log.error(e.getMessage());}
		}
		return true;
	}
	
	/**
	 * Opens, loads and closes the named file; an IOException from opening or loading reaches the
	 * caller.
	 */
	protected Properties loadProperties(String fileName) throws IOException {
		FileInputStream fis =null;
		try {
			fis = new FileInputStream(fileName);
			return loadProperties(fis);
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			try {
				fis.close();
			} catch (Exception e) {log.error(e.getMessage());}
		}
	}
	
	/**
	 * Reads the stream but leaves it open; the callers close it.
	 */
	protected Properties loadProperties(InputStream in) throws IOException {
		Properties prop = new Properties();
		try {
			prop.load(in);
		} catch (IOException e) {
			throw e;
		}
		return prop;
	}
	
	/**
	 * Turns "a=b;c=d;e" into {a→b, c→d, e→""}. The split uses the last '=', so "x=y=z" maps "x=y"
	 * to "z", and a repeated source keeps only its last target. Every caller iterates the HashMap,
	 * whose order is not defined.
	 */
	protected HashMap parseFileList(String fileList) {
		HashMap list  = new HashMap();
		String fromFile = "";
		String toFile = "";
		ArrayList fileNames = parseSingleFiles(fileList);
			for(int i = 0; i< fileNames.size(); i++) {
				fromFile = "";
				toFile = "";
				String token = (String) fileNames.get(i);
				int pos = token.lastIndexOf("=");
				if (pos != -1) {
					fromFile = token.substring(0, pos);
					toFile = token.substring(pos + 1);		
				} else {
					fromFile = token;
				}
				list.put(fromFile, toFile);
			}
		return list;
	}
	
	/**
	 * StringTokenizer drops empty pieces, so "a;;b;" gives ["a", "b"], and surrounding spaces are
	 * kept. Each piece has its directory placeholders filled and its separators normalized, and an
	 * item can never contain ';'.
	 */
	protected ArrayList parseSingleFiles(String fileList) {
		ArrayList list  = new ArrayList();
		StringTokenizer st = new StringTokenizer(fileList, ";");
		while(st.hasMoreTokens()) {
			String token = st.nextToken();
			token = translateDirectories(token, true);
			list.add(token);
		}
		return list;
	}
	
	/**
	 * Edits the file named by propertiesFile; with no file configured nothing happens and true is
	 * returned. The import source is a disk path that may be guarded, while the insert, update and
	 * delete sources are resources, with filesReadIn preferred. Setting any of the four marks a
	 * change, so the file is merged through updateCurrentProperties and rewritten even when a
	 * guarded import is skipped. A missing source or a read error returns false before anything is
	 * written.
	 */
	protected boolean propertiesUpdates() {
		String propFileName = translateDirectories(propertiesFile, true);
	
		if ( (propFileName != null) && (!propFileName.equals(""))) {
			log.info("Starting property updates.");
			Properties current = null;
			Properties insert = null;
			Properties update = null;
			Properties delete = null;
			Properties imported = null;
			InputStream in = null;
			boolean changes = false;
			try {
				//Always load the current properties
				current = loadProperties(propFileName);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return false;
			}
			
			if (!importProperties.equals("")) {
				changes = true;
				try {
					String tmpProperties = conditionalCheck(importProperties);
					if (tmpProperties  != null) {
						imported = loadProperties(tmpProperties);
					} else {
						log.info("Properties not imported because '" + importProperties +"' condition was not met");
					}
				} catch(Exception e) {
					log.error(e.getMessage());
					return false;
				}
			}
			if (!insertProperties.equals("")) {
				changes = true;
				try {
					if (!filesReadIn.containsKey(insertProperties))
						in = Thread.currentThread().getContextClassLoader().getResourceAsStream(insertProperties);
					else
						in = new ByteArrayInputStream(((String) filesReadIn.get(insertProperties)).getBytes());
					if (in != null) {
						insert = loadProperties(in);
					} else {
						log.error("File '"+ insertProperties +"' does not exist in sar");
						return false;
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
					return false;
				}finally {
					try {
						in.close();
					}catch(Exception e){log.error("Unable to close properties file");}
				}
			}	
			if (!updateProperties.equals("")) {
				changes = true;
				try {
					if (!filesReadIn.containsKey(updateProperties))

						in = Thread.currentThread().getContextClassLoader().getResourceAsStream(updateProperties);
					else
						in = new ByteArrayInputStream(((String) filesReadIn.get(updateProperties)).getBytes());
					if (in != null) {
						update = loadProperties(in);
					} else {
						log.error("File '"+ updateProperties +"' does not exist in sar");
						return false;
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
					return false;
				}finally {
					try {
						in.close();
					}catch(Exception e){log.error("Unable to close properties file");}
				}
			}
			
			if (!deleteProperties.equals("")) {
				changes = true;
				try {
					if (!filesReadIn.containsKey(deleteProperties))
						in = Thread.currentThread().getContextClassLoader().getResourceAsStream(deleteProperties);
					else
						in = new ByteArrayInputStream(((String) filesReadIn.get(deleteProperties)).getBytes());
					if (in != null) {
						delete = loadProperties(in);
					} else {
						log.error("File '"+ deleteProperties +"' does not exist in sar");
						return false;
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
					return false;
				} finally {
					try {
						in.close();
					}catch(Exception e){log.error("Unable to close properties file");}
				}
			}
			if (changes) {
				current = updateCurrentProperties(current, imported, insert, update, delete);
				return saveProperties(current, propFileName);
			}
		}
		return true;
	}
	
	protected String removeComments(String data, String commentStart, String commentEnd) throws Exception {
		StringBuffer buffer = new StringBuffer();
		int start, end;
		int index = 0;
		int pos = 0;
		start = data.indexOf(commentStart);
		while (start != -1) {
			end = data.indexOf(commentEnd, start + commentStart.length());
			if (end == -1)
				throw new Exception("Unable to remove comments.  Not well formed");
			buffer.append(data.substring(index, start));
			pos = end + commentEnd.length();
			index = pos;
			start = data.indexOf(commentStart, index);
		}
		buffer.append(data.substring(index));
		return buffer.toString();
	}
	
	/**
	 * Replaces every occurrence, since instance 0 selects all.
	 */
	protected String replace(String s, String find, String replace) {
		return replace(s, find, replace, 0);		
	}
	
	/**
	 * Replaces occurrences of find from left to right without rescanning replaced text. An
	 * instance of 0 or less replaces all of them, while instance n replaces only the n-th. For
	 * "a.b.c" with find ".", replace "-" and instance 2, the first dot is copied back and the
	 * second replaced, giving "a.b-c". A null or empty find returns s unchanged, and a null
	 * replace counts as "".
	 */
	protected String replace(String s, String find, String replace, int instance) {       
		int  stringLength = s.length();
		int findLength;
		if ((find == null)||((findLength = find.length()) == 0)) {
			return s;
		}

		if (replace == null) {
			replace = "";
		}
		int replaceLength = replace.length();

		int length;
		// When the lengths differ, the occurrences are counted first to size the buffer: replacing
		// "//" with "/" in "a//b" gives 4 - 1×(2-1) = 3. A count of zero returns early.
		if (findLength == replaceLength) {
			length = stringLength;
		} else {
			// get a count of how many times find appears in source
			int count = 0;

			for (int start = 0, end; (end = s.indexOf(find, start)) != -1; start = end + findLength) {
				count++;
			}
			if (count == 0) {
				return s;
			}

			// only need to worry about what's different about the lengths
			length = stringLength - count * (findLength - replaceLength);
		}

		int start = 0;
		int end = s.indexOf(find, start);
		if (end == -1) {
			return s;
		}

		StringBuffer sb = new StringBuffer(length);
		int iter = 0;
		while (end != -1) {
			iter++;
			sb.append(s.substring(start, end));
			if (instance > 0) {
				if (iter == instance) {
					sb.append(replace);
				} else {
					sb.append(find);	
				}	

			}else {
				sb.append(replace);
			}
			start = end + findLength;
			end = s.indexOf(find, start);
		}
		end = stringLength;
		sb.append(s.substring(start, end));
		return sb.toString();
	}
	
	/**
	 * Merges the file properties with the JVM system properties, with system values winning for
	 * shared keys, and installs the merged set as the system properties. It then fills %name%
	 * placeholders in the settings below. xslArchive, the platform-specific deliver lists,
	 * replaceValueInFileList, loadPropertiesFileList, ignoreSqlErrorList and sqlExecuteLogic are
	 * not substituted. An empty property set changes nothing.
	 */
	protected void replaceAllConfigProperties() {
		Properties allSystemProperties = loadPropertiesFiles();
		if (allSystemProperties == null)
			return;
		if (allSystemProperties.size() > 0) {
			allSystemProperties.putAll(System.getProperties());
			System.setProperties(allSystemProperties);
			//Do all the replacements of the configuration properties	
			deliverArchives = replacePropertiesInString(allSystemProperties, deliverArchives);
			deliverFileList = replacePropertiesInString(allSystemProperties, deliverFileList);
			dependencyList = replacePropertiesInString(allSystemProperties, dependencyList);
			replaceVariablesInFileList = replacePropertiesInString(allSystemProperties, replaceVariablesInFileList);
			filesToCopy = replacePropertiesInString(allSystemProperties, filesToCopy);
			sqlArchive = replacePropertiesInString(allSystemProperties, sqlArchive);
			deleteFiles = replacePropertiesInString(allSystemProperties, deleteFiles);
			propertiesFile = replacePropertiesInString(allSystemProperties, propertiesFile);
			updateProperties =replacePropertiesInString(allSystemProperties, updateProperties);
			deleteProperties =replacePropertiesInString(allSystemProperties, deleteProperties);
			insertProperties =replacePropertiesInString(allSystemProperties, insertProperties);
			importProperties =replacePropertiesInString(allSystemProperties, importProperties);
			executeClassList = replacePropertiesInString(allSystemProperties, executeClassList);
			xmlConversion = replacePropertiesInString(allSystemProperties, xmlConversion);
		}
	}
	
	/**
	 * Replaces "%key%" with its value for each key, one key at a time; with app.dir=/opt/app,
	 * "%app.dir%/logs" becomes "/opt/app/logs". A value that itself holds a placeholder is
	 * expanded only if that key comes later in the set's unordered iteration. A placeholder with
	 * no matching key stays as written.
	 */
	protected String replacePropertiesInString(Properties prop, String token) {
		Set keySet = prop.keySet();
		Object[] keys = keySet.toArray();
		for(int i= 0; i < keys.length; i++) {
			String name = (String) keys[i];
			String value = prop.getProperty(name);
			token = replace(token, "%" + name + "%", value);
		}
		return token;
	}
	
	/**
	 * An entry such as "R2{foo}RW{bar}W=/opt/app/conf.xml" replaces only the second "foo" in that
	 * file with "bar". Without a number every match is replaced, and without the W part the
	 * matches are deleted. The file is read and written in the platform default charset, and the
	 * first bad entry or I/O error returns false.
	 */
	protected boolean replaceValuesInFile() {
		HashMap filesMap = parseFileList(replaceValueInFileList);
		Set keySet = filesMap.keySet();
		Object[] keys = keySet.toArray();
		for(int i = 0; i < keys.length; i++) {
			int instance = 0;
			String replacement = (String) keys[i];
			String inFile = (String) filesMap.get(replacement);
			//the replacement has the form Rinstance{find}R with an optional W{with}W; instances start at 1
			int replaceStart = replacement.indexOf('R');
			// Bounds come from the first occurrence of each marker, so a find text containing '{'
			// or "}R", or a with text containing "}W", shifts them. Since list items pass through
			// cleanPathSeparator, a "//" inside find or with is already reduced to "/".
			int replaceBraceStart = replacement.indexOf('{');
			int replaceBraceEnd = replacement.indexOf("}R");
			//the with field is optional, so check if it is there
			int withStart = replacement.indexOf("W{");
			int withBraceEnd = replacement.indexOf("}W");
			//Turn the number into a integer
			if (replaceBraceStart - replaceStart >1) {
				try {
					instance = Integer.parseInt(replacement.substring(replaceStart+1, replaceBraceStart));
				}catch(Exception e) {
					log.error("Replacement instance is invalid");
					return false;
				}
			}
			String replace = "";
			String with = "";
			try {
				if ((replaceStart != -1) && (replaceBraceStart != -1) && (replaceBraceEnd != -1)) {
					replace = replacement.substring(replaceBraceStart + 1, replaceBraceEnd);
				}
				if ((withStart != -1) && (withBraceEnd != -1)) {
					with = replacement.substring(withStart + 2, withBraceEnd);
				}
			} catch (Exception e) {
				log.error("Error doing replace in file " + inFile + ": " + e.getMessage());
				return false;
			}
			try {
				String fileData = new String(AutoUpgradeFile.read(inFile));
				fileData = replace(fileData, replace, with, instance);
				AutoUpgradeFile.write(fileData.getBytes(), inFile);
			}catch (IOException e) {
				log.error("Unable to do replacements in file '"+ inFile +"': " + e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads each resource in replaceVariablesInFileList from the class path, fills %name%
	 * placeholders from the loaded properties and then the directory placeholders, and stores the
	 * text in filesReadIn under the same name. Nothing is written to disk here; later steps
	 * deliver the stored text. A missing resource or a read error returns false.
	 */
	protected boolean replaceVariablesInFiles() {
		log.info("Replacing variables in files");
		Properties allSystemProperties = loadPropertiesFiles();
		if (allSystemProperties == null)
			return false;
		String file = "";
		ArrayList fileNames = parseSingleFiles(replaceVariablesInFileList);
		InputStream in = null;
		for(int i = 0; i < fileNames.size(); i++) {
			in = null;
			file = (String) fileNames.get(i);
			try {
				log.info("Replacing variables in file '" + file +"'");
				in = Thread.currentThread().getContextClassLoader().getResourceAsStream(file);
				if (in != null) {
					String contents = new String(AutoUpgradeFile.read(in));
					contents = replacePropertiesInString(allSystemProperties, contents);	
					//replace the file with the same name so when a deliver file list is used the changes are in the new file
					contents = translateDirectories(contents, false);
					filesReadIn.put(file, contents);
				} else {
					log.error("File '"+ file +"' does not exist in the sar");
					return false;
				}
			}catch (IOException ioe) {
				log.error("*********************************************************");
				log.error("Unable to replace variables in '"+ file + "'");
				log.error("*********************************************************");
				ioe.printStackTrace();
				return false;
			}finally {
				try {
					in.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Overwrites the file in the Properties store format, headed by a comment with the current
	 * time. Comments and key order of the original file are not kept, since the loaded Properties
	 * holds only keys and values. Returns false on any error.
	 */
	protected boolean saveProperties(Properties prop, String propFileName) {
		FileOutputStream fos =null;
		try{
			fos = new FileOutputStream(propFileName);
			prop.store(fos, "Updated on " + (new Date(System.currentTimeMillis())).toString());
		} catch (Throwable ioe) {
			ioe.printStackTrace();
			return false;
		} finally {
			try {
				fos.close();
			} catch (Exception e) {e.printStackTrace();}
		}			
		return true;
	}
	
	/**
	 * Swaps each directory placeholder for its value, so "%SERVER_DEPLOY%up.sar" becomes the
	 * server home plus "/deploy/up.sar". A null directory makes its placeholder vanish. With clean
	 * set to true the result is also separator-normalized; replaceVariablesInFiles passes false,
	 * leaving separators in file text as they were.
	 */
	protected String translateDirectories(String token, boolean clean) {
		//Do all the replacements of the relative directories	
		token = replace(token, RELATIVE_DB_DIR, SERVER_DB_DIR);
		token = replace(token, RELATIVE_DEPLOY_DIR, SERVER_DEPLOY_DIR);
		token = replace(token, RELATIVE_HOME_DIR, SERVER_HOME_DIR);
		token = replace(token, RELATIVE_LIB_DIR, SERVER_LIB_DIR);
		token = replace(token, RELATIVE_TEMP_DIR, SERVER_TEMP_DIR);
		token = replace(token, RELATIVE_BASE_HOME, HOME_DIR);
		if (clean)
			token = cleanPathSeparator(token);
		return token;
	}
	
	/**
	 * Deletes SERVER_DEPLOY_DIR plus upgradeServiceSARName and then destroys the service, only
	 * when doCleanup is "true" and success holds. File.delete removes a packed archive or an empty
	 * directory, but not a directory that still has contents.
	 */
	protected void unDeploySelf(boolean success) {
		//Remove the sar from the deploy directory and undeploy itself
		if (doCleanup.equalsIgnoreCase("true")&&(success)) {
			File self = new File(SERVER_DEPLOY_DIR + upgradeServiceSARName); 
			self.delete();
			destroySelf();
			log.info("Removed " + SERVER_DEPLOY_DIR + upgradeServiceSARName);
		} else {
			log.info("Did not remove "+ SERVER_DEPLOY_DIR + upgradeServiceSARName);
		}
	}
	
	/**
	 * Applies the four sources in a fixed order. Import adds keys missing from current, delete
	 * removes keys, update changes only keys already present, and insert adds only missing keys,
	 * so a key in both delete and insert comes back with the insert value. Every written value is
	 * directory-translated and cleaned and is also pushed into the system properties.
	 */
	protected Properties updateCurrentProperties(Properties current, Properties imported, Properties insert, Properties update, Properties delete) {
		Enumeration enumeration = null;
		if (imported != null) {
			enumeration = imported.propertyNames();
			while(enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();		
				// If the current properties doesn't contain the import property, append to current
				if (!current.containsKey(key)) {
					String origKey = key;
					//Migrate any epixtech properties to quavilor properties when importing into current
					if (key.startsWith("epixtech.")) 
						key = replace(key, "epixtech.", "quavilor.");
					if (key.startsWith("com.epixtech."))
						key = replace(key, "com.epixtech.", "quavilor.");
					
					//Allow importing of properties with relative paths
					current.put(key, translateDirectories((String) imported.get(origKey), true));
					//Update the system properties
					System.setProperty(key, translateDirectories((String) imported.get(origKey), true));
				}
			}
		}
		
		if (delete != null) {
			enumeration = delete.propertyNames();
			while(enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				if (current.containsKey(key)) {
					current.remove(key);
					// System.setProperty rejects null values, so a deleted key stays in the system
					// properties with an empty value.
					System.setProperty(key,"");
				}
			}
		}
		
		if (update != null) {
			enumeration = update.propertyNames();
			while(enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				if (current.containsKey(key)) {
					current.put(key, translateDirectories((String) update.get(key), true));
					System.setProperty(key, translateDirectories((String)update.get(key), true));
				}
			}
		}
		
		if (insert != null) {
			enumeration = insert.propertyNames();
			while(enumeration.hasMoreElements()) {
				String key = (String) enumeration.nextElement();
				if (!current.containsKey(key)) {
					current.put(key, translateDirectories((String) insert.get(key), true));
					//Update the system properties
					System.setProperty(key, translateDirectories((String) insert.get(key), true));
				}
			}
		}
		
		return current;	
	}
	
	/**
	 * True when os.name starts with "Window", as in "Windows Server"; a missing os.name counts as
	 * not Windows.
	 */
	public static boolean isWindowsPlatform() {
		String os = System.getProperty("os.name");
		if ( os != null && os.startsWith(WIN_ID) )
		    return true;
		else
		    return false;
	}
}

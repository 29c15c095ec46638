/*
 * Expands %...% placeholders into JBoss server directories, parses semicolon-delimited file lists,
 * and offers helpers for properties files, comment stripping, URL-to-path conversion and database
 * connections. At class load the static block reads the server directories from system properties
 * and normalises them to forward slashes. translateDirectories substitutes those values for
 * placeholders, and parseSingleFiles, parseFileList and createPropertiesFromString each build on
 * the one before. Most string handling goes through the custom replace, which treats a null
 * replacement as empty. loadPropertiesFiles keeps its merged result in the shared static
 * setupProp, so only its first call with a non-empty list reads any files.
 */
package com.quavilor.util.jmx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

import org.apache.xerces.parsers.DOMParser;
import org.jboss.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeIterator;

/**
 * This is a utility to help with such tasks as path translation, editing properties files,
 * string manipulation and obtaining database connections.
 */

public class AutoUpgradeUtil {
    /**
     * Matched as a prefix of the os.name property, so it covers every os.name that begins with
     * "Windows".
     */
    private final static String WIN_ID = "Window";
    private final static String LINUX_ID = "Linux";

    protected static Logger log = Logger.getLogger("AutoUpgradeUtil");

    /**
     * Placeholder tokens that translateDirectories swaps for the matching server directory or name
     * below.
     */
    public static final String RELATIVE_DEPLOY_DIR = "%SERVER_DEPLOY%";
    public static final String RELATIVE_HOME_DIR = "%SERVER_HOME%";
    public static final String RELATIVE_DB_DIR = "%SERVER_DB%";
    public static final String RELATIVE_TEMP_DIR = "%SERVER_TEMP%";
    public static final String RELATIVE_LIB_DIR = "%SERVER_LIB%";
    public static final String RELATIVE_BASE_HOME = "%HOME%";
    public static final String RELATIVE_HOME_NAME = "%SERVER_HOME_NAME%";
    public static final String RELATIVE_SERVER_NAME = "%SERVER_NAME%";

    /**
     * Read once at class load from JBoss system properties. An unset property leaves null here,
     * and replace later substitutes that as an empty string.
     */
    public static String SERVER_HOME_DIR = System.getProperty("jboss.server.home.dir");
    /**
     * Built before the static block runs and cleaned there, so a trailing separator on the home
     * directory collapses. For example, "/srv/default/" + "/deploy/" becomes
     * "/srv/default/deploy/".
     */
    public static String SERVER_DEPLOY_DIR = (SERVER_HOME_DIR + "/" + "deploy/");
    public static String SERVER_DB_DIR = System.getProperty("jboss.server.data.dir");
    public static String SERVER_TEMP_DIR = System.getProperty("jboss.server.temp.dir");
    public static String SERVER_LIB_DIR = System.getProperty("jboss.server.lib.url");
    public static String HOME_DIR = System.getProperty("jboss.home.dir");
    public static final String SERVER_NAME = System.getProperty("jboss.server.name");
    public static String SERVER_HOME_NAME = "";

    /**
     * Shared cache filled by loadPropertiesFiles. Once it is non-null it is returned as is on
     * every later call.
     */
    protected static Properties setupProp = null;
    public static HashMap filesReadIn = new HashMap();

    // normalise the server directories to use '/' separators
    static {
        SERVER_DB_DIR = cleanPathSeparator(SERVER_DB_DIR);
        SERVER_DEPLOY_DIR = cleanPathSeparator(SERVER_DEPLOY_DIR);
        SERVER_HOME_DIR = cleanPathSeparator(SERVER_HOME_DIR);
        SERVER_LIB_DIR = cleanPathSeparator(SERVER_LIB_DIR);
        SERVER_TEMP_DIR = cleanPathSeparator(SERVER_TEMP_DIR);
        HOME_DIR = cleanPathSeparator(HOME_DIR);
        // Takes the last path segment of the cleaned home directory, so
        // "/opt/jboss/server/default" gives "default".
        SERVER_HOME_NAME = cleanPathSeparator(SERVER_HOME_DIR).substring(SERVER_HOME_DIR.lastIndexOf('/') + 1);
    }

    /**
     * Each placeholder is replaced by plain substring substitution, directories first and names
     * last. For example, with home "/opt/srv", "%SERVER_DEPLOY%app.war" becomes
     * "/opt/srv/deploy/app.war". Passing clean normalises separators and doubled slashes
     * afterwards.
     */
    public static String translateDirectories(String token, boolean clean) {
        token = replace(token, RELATIVE_DB_DIR, SERVER_DB_DIR);
        token = replace(token, RELATIVE_DEPLOY_DIR, SERVER_DEPLOY_DIR);
        token = replace(token, RELATIVE_HOME_DIR, SERVER_HOME_DIR);
        token = replace(token, RELATIVE_LIB_DIR, SERVER_LIB_DIR);
        token = replace(token, RELATIVE_TEMP_DIR, SERVER_TEMP_DIR);
        token = replace(token, RELATIVE_BASE_HOME, HOME_DIR);

        token = replace(token, RELATIVE_SERVER_NAME, SERVER_NAME);
        token = replace(token, RELATIVE_HOME_NAME, SERVER_HOME_NAME);

        if (clean)
            token = cleanPathSeparator(token);

        return token;
    }

    public static ArrayList parseSingleFiles(String fileList) {
        // Null input gives an empty list rather than null, so callers can always iterate.
        if (fileList == null)
            return new ArrayList();

        fileList = replace(fileList, ";;", "$$$$");  // parse double-semicolon as escaped

        ArrayList list = new ArrayList();
        // Example: "a;;b;c" yields "a;b" and "c". StringTokenizer drops empty tokens, so doubled
        // semicolons cannot express an empty entry.
        StringTokenizer st = new StringTokenizer(fileList, ";");

        while (st.hasMoreTokens()) {
            String token = replace((st.nextToken()), "$$$$", ";").trim();  // restore escaped semicolons
            // Each entry is unescaped and trimmed first, then translated and cleaned.
            token = translateDirectories(token, true);
            list.add(token);
        }

        return list;
    }

    public static HashMap parseFileList(String fileList) {
        HashMap list = new HashMap();

        ArrayList fileNames = parseSingleFiles(fileList);

        for (int i = 0; i < fileNames.size(); i++) {
            String fromFile = "";
            String toFile = "";
            String token = (String) fileNames.get(i);

            // The split is on the final '=', so "a=b=c" maps "a=b" to "c". An entry with no '='
            // maps to the empty string, and a repeated source keeps the last target.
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
     * Replaces all occasions of find in string s with replace.
     */

    public static String replace(String s,
                                 String find,
                                 String replace) {
        return replace(s, find, replace, 0);
    }

    /**
     * if instance <= 0 then all occurrences .. if instance >0, then value = instance specific
     */

    public static String replace(String s,
                                 String find,
                                 String replace,
                                 int instance) {
        int length = s.length();

        int findLength;
        // A null or empty search string leaves the input untouched.
        if (find == null || (findLength = find.length()) == 0) {
            return s;
        }

        // A null replacement deletes every match.
        if (replace == null) {
            replace = "";
        }
        int replaceLength = replace.length();

        // Get the size needed for the new string.
        int newLength;
        // When the lengths match, no counting pass is needed. The size is only a capacity hint for
        // the StringBuffer, so it need not be exact when a single instance is replaced.
        if (findLength == replaceLength) {
            newLength = length;
        } else {
            // Count how many times find occurs so we can determine the
            // size of the new string.
            int count = 0;
            int start = 0;
            int i;
            // The search resumes after each match, so matches never overlap and "aaa" contains
            // "aa" once.
            while ((i = s.indexOf(find, start)) != -1) {
                ++count;
                start = i + findLength;
            }
            if (count == 0) {
                return s;
            }
            // Example: replacing "%A%" (3 chars) with "x" twice in a 10-char string gives 10 - 2*2
            // = 6.
            newLength = length - (count * (findLength - replaceLength));
        }

        // Find the first occurrence of find.
        int start = 0;
        int i = s.indexOf(find, start);
        if (i == -1) {
            return s;
        }

        StringBuffer sb = new StringBuffer(newLength);

        int iter = 0;

        // Loop while we match find.
        while (i != -1) {
            ++iter;

            sb.append(s.substring(start, i));

            // Example: replace("a.b.c", ".", "-", 2). The first match appends "a" and then "."
            // back, the second appends "b" and then "-", and the tail "c" follows, giving "a.b-c".
            // An instance beyond the match count rebuilds the text unchanged.
            if (instance > 0) {
                if (iter == instance) {
                    sb.append(replace);
                } else {
                    sb.append(find);
                }
            } else {
                sb.append(replace);
            }

            start = i + findLength;
            i = s.indexOf(find, start);
        }

        int end = length;
        sb.append(s.substring(start, end));

        return sb.toString();
    }

    public static String cleanPathSeparator(String path) {
        // Null passes straight through, which is how the static block copes with unset system
        // properties.
        if (path == null) {
            return path;
        }

        // Where File.separator is "/" this changes nothing; on Windows it turns backslashes into
        // forward slashes.
        path = replace(path, File.separator, "/");

        if (path.indexOf("://") == -1) {
            path = replace(path, "//", "/");
        }

        return path;
    }

    /**
     * Evaluates a file condition of the form ifexists(file) or ifnotexists(file).
     * @post @return the file name if the condition is satisfied, null otherwise;
     *       a string without a condition is returned unchanged
     * @params fileCondition
     */
    public static String conditionalCheck(String fileCondition) throws Exception {
        // Trimming first means " ifexists(x)" still counts as a condition. A relative name is
        // resolved against the working directory by File.
        fileCondition = fileCondition.trim();

        if (fileCondition.startsWith("ifexists(")) {
            String fileName = stripStatement(fileCondition, "ifexists(");

            File f = new File(fileName);
            // Example: "ifexists(conf/a.xml)" yields "conf/a.xml" only when that file is present.
            if (f.exists()) {
                return fileName;
            }

            return null;
        } else {
            if (fileCondition.startsWith("ifnotexists(")) {
                String fileName = stripStatement(fileCondition, "ifnotexists(");

                File f = new File(fileName);
                if (f.exists()) {
                    return null;
                }

                return fileName;


            } else {
                // Text without either prefix is returned trimmed but otherwise unchanged, with no
                // existence check.
                return fileCondition;
            }
        }
    }

    protected static String stripStatement(String condition, String statement)
            throws Exception {
        // The file name runs from the end of the prefix up to the first ')'. Anything after that
        // is ignored, and a ')' inside a name cuts it there.
        condition = condition.substring(statement.length());

        int pos = condition.indexOf(")");

        if (pos != -1) {
            condition = condition.substring(0, pos);
            return condition;
        }

        throw new Exception("Invalid condition.  Must end with a ')'");
    }

    /**
     * Load property files specified in loadPropertiesFileList. Lines begins with a # are ignored.
     * loadPropertiesFileList is delimited by semicolons (;).
     *
     * @post property files are loaded and processed
     * @params loadPropertiesFileList
     * @return Properties object
     */
    public static Properties loadPropertiesFiles(String loadPropertiesFileList) {
        // Only the first call with a non-empty list loads anything, and later calls return the
        // cached object whatever list they pass. A null or empty list before that returns null.
        if (setupProp == null && loadPropertiesFileList != null && !loadPropertiesFileList.equals("")) {
            setupProp = new Properties();

            try {
                ArrayList fileNames = AutoUpgradeUtil.parseSingleFiles(loadPropertiesFileList);
                for (int i = 0; i < fileNames.size(); i++) {
                    Properties tmpProp = null;
                    // Names from parseSingleFiles are already translated and cleaned; this runs
                    // translation and cleaning once more on them.
                    String file = translateDirectories((String) fileNames.get(i), true);

                    if (!file.equals("")) {
                        log.info("Loading properties file " + file);

                        try {
                            tmpProp = loadProperties(file);
                        } catch (Exception e) {
                            log.error("Unable to load properties file '" + file + "'. Reason: " + e.getMessage());
                        }

                        // A file that cannot be read is logged and skipped, so the remaining files
                        // still load.
                        if (tmpProp == null) {
                            continue;
                        }

                        Set set = tmpProp.keySet();
                        Object[] o = set.toArray();
                        for (int x = 0; x < o.length; x++) {
                            String name = (String) o[x];
                            String value = tmpProp.getProperty(name, "");
                            // Files merge in list order, so a key in a later file overwrites the
                            // same key from an earlier one. Each value has its separators
                            // normalised.
                            setupProp.setProperty(name, cleanPathSeparator(value));
                        }
                    }
                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        }

        return setupProp;
    }

    public static Properties loadProperties(String fileName)
            throws IOException {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(fileName);
            return loadProperties(fis);
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            // The stream is closed in finally whether or not loading succeeded. Close errors are
            // only logged, and the original IOException is rethrown.
            try {
                fis.close();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    public static Properties loadProperties(InputStream in)
            throws IOException {
        Properties prop = new Properties();

        try {
            // Properties.load reads the standard key=value format in ISO-8859-1, and any
            // IOException reaches the caller.
            prop.load(in);
        } catch (IOException e) {
            throw e;
        }

        return prop;
    }

    /**
     * Utility method to replace properties located in the string token with
     * their respective values defined in prop. The properties must be enclosed
     * in %% (eg: %IFM_HOME% will be replaced with entry IFM_HOME=... in the
     * properties file).
     *
     * @post properties will be replaced in token.
     * @params prop, token
     * @return String
     */
    public static String replacePropertiesInString(Properties prop, String token) {
        // Each key K replaces every %K%, so with HOME=/opt, "%HOME%/bin" becomes "/opt/bin". Keys
        // are applied in hash order, so a value that itself holds another %...% token may or may
        // not be expanded. A non-String value makes getProperty return null, which replace turns
        // into "".
        Set set = prop.keySet();
        Object[] o = set.toArray();
        for (int i = 0; i < o.length; i++) {
            String name = (String) o[i];
            String value = prop.getProperty(name);

            token = replace(token, "%" + name + "%", value);
        }

        return token;
    }

    public static boolean isWindowsPlatform() {
        String os = System.getProperty("os.name");
        // os.name may be absent, so null is checked before the prefix test.
        if (os != null && os.startsWith(WIN_ID)) {
            return true;
        }

        return false;
    }

    public static boolean isLinuxPlatform() {
        String os = System.getProperty("os.name");
        if (os != null && os.startsWith(LINUX_ID)) {
            return true;
        }

        return false;
    }

    public static boolean saveProperties(Properties prop, String propFileName) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(propFileName);
            // The whole file is overwritten with all entries, headed by a timestamp comment
            // written by Properties.store.
            prop.store(fos, "Updated on " + (new Date(System.currentTimeMillis())).toString());
        }
        catch (java.lang.Throwable ioe) {
            // Any Throwable, Errors included, is printed and reported as false.
            ioe.printStackTrace();
            return false;
        }
        finally {
            try {
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public static String getFileFromURL(URL url) {
        // For a jar URL, getFile keeps the nested "file:/..." URL, which the next lines strip.
        String fileName = url.getFile();

        int pos = fileName.indexOf("file:/");
        if (pos != -1)
            fileName = fileName.substring(pos + 6);

        // Example: "jar:file:/opt/app.ear!/META-INF/a.xml" is "opt/app.ear!/META-INF/a.xml" after
        // stripping, then "opt/app.ear-contents/META-INF/a.xml", and
        // "/opt/app.ear-contents/META-INF/a.xml" on non-Windows.
        fileName = replace(fileName, "!", "-contents");
        fileName = cleanPathSeparator(fileName);

        // Stripping "file:/" also removed the leading slash, so it is restored except on Windows.
        if (!AutoUpgradeUtil.isWindowsPlatform()) {
            fileName = ("/" + fileName);
        }

        return fileName;
    }

    public static String getZipFileFromURL(URL url) {
        String fileName = url.getFile();

        int pos = fileName.indexOf("file:/");
        if (pos != -1)
            fileName = fileName.substring(pos + 6);

        // Cutting at the last '!' keeps only the archive path, so the URL above gives
        // "/opt/app.ear" on non-Windows. Without a '!', the stripped string is returned with no
        // cleaning and no leading slash.
        pos = fileName.lastIndexOf('!');

        if (pos != -1) {
            fileName = fileName.substring(0, pos);

            fileName = cleanPathSeparator(fileName);

            if (!AutoUpgradeUtil.isWindowsPlatform()) {
                fileName = ("/" + fileName);
            }
        }

        return fileName;
    }

    /***
     * Establish a connection to the database
     *
     */
    public static Connection getConnection(String dataPoolName)
            throws NamingException, SQLException {
        try {
            // Looks up prefix + name in JNDI. The prefix comes from quavilor.context.ds.lookup.prefix
            // and defaults to "java:/", so "MyDS" becomes "java:/MyDS". Auto-commit is off, so the
            // caller must commit or roll back and close the connection.
            if (dataPoolName == null || dataPoolName.equals("")) {
                // A null or empty name is rejected before any JNDI lookup.
                throw new SQLException("Invalid data pool name specified: " + dataPoolName);
            }

            InitialContext ctx = new InitialContext();

            String prefix = System.getProperty("quavilor.context.ds.lookup.prefix", "java:/");
            // narrow casts the looked-up object to DataSource and throws ClassCastException if it
            // is anything else. A NamingException from the lookup propagates as declared.
            DataSource ds = (DataSource) PortableRemoteObject.narrow(
                    ctx.lookup(prefix + dataPoolName),
                    DataSource.class);

            Connection conn = ds.getConnection();

            conn.setAutoCommit(false);

            return conn;
        }
         catch (SQLException e) {
            throw e;
        }
    }

    /***
     * Establish a connection to the database
     *
     */
    public static Connection getDBConnection(String dataSourceFile)
            throws SQLException {
        String driver = "";
        String dbURL = "";
        // Fallback credentials are used when the datasource file has no user-name or password
        // element.
        String dbUser = "SYSDBA";
        String dbPassword = "masterkey";
        Connection conn = null;

        try {
            if (dataSourceFile == null || dataSourceFile.equals("")) {
                throw new SQLException("Invalid data source configuration specified: " + dataSourceFile);
            }

            File file = new File(dataSourceFile);
            if (!file.exists()) {
                throw new SQLException("Invalid data source configuration specified: " + dataSourceFile);
            }

            DOMParser parser = new DOMParser();
            parser.parse(file.toURL().toString());

            Document doc = parser.getDocument();
            Element root = doc.getDocumentElement();
            // Only the first local-tx-datasource element is read. Its whole subtree is walked, so
            // if an element name repeats inside it, the last value wins.
            NodeList dsElements = root.getElementsByTagName("local-tx-datasource");
            Element datasource = (Element) dsElements.item(0);

            NodeIterator itr = ((DocumentTraversal) doc).createNodeIterator(datasource,
                    org.w3c.dom.traversal.NodeFilter.SHOW_ALL,
                    null,
                    true);

            Node n = null;
            while ((n = itr.nextNode()) != null) {
                if (n.getNodeType() == Node.ELEMENT_NODE) { //only take note of Element nodes and ignore Text
                    String name = n.getNodeName();

                    if (name.equals("driver-class")) {
                        // Each value is the node value of the element's first child, that is, its
                        // leading text.
                        driver = n.getFirstChild().getNodeValue();
                    } else {
                        if (name.equals("connection-url")) {
                            dbURL = n.getFirstChild().getNodeValue();
                        } else {
                            if (name.equals("user-name")) {
                                dbUser = n.getFirstChild().getNodeValue();
                            } else {
                                if (name.equals("password")) {
                                    dbPassword = n.getFirstChild().getNodeValue();
                                }
                            }
                        }
                    }
                }
            }

            // Load the database connection driver
            try {
                // A missing driver class is printed and null is returned rather than thrown. SQL
                // errors from DriverManager propagate, and with auto-commit off the caller must
                // commit or roll back.
                Class.forName(driver);
                // Get a connection to the database
                conn = DriverManager.getConnection(dbURL, dbUser, dbPassword);
                conn.setAutoCommit(false);
            } catch (ClassNotFoundException cnfe) {
                System.err.println("Couldn't locate the driver class: " + cnfe);
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // Parse errors and other non-SQL failures are printed to stderr, and the method then
            // returns null.
            System.err.println("Couldn't locate the datasource file: " + e);
        }

        return conn;
    }

    /**
     * Strips everything from each occurrence of commentStart up to and including the
     * following commentEnd.
     *
     * @pre The data must be well constructed, ie: every "comment start" must have an "end"
     *      tag. <br>Notes: Tags may not be nested.
     * @post Return an updated and clean version of the data without any tags in between.
     * @params data - String data to be cleaned; commentStart - String signalling the start of comment;
     *      commentEnd - String signalling the end of comment
     * @return updated data string
     */
    public static String removeComments(String data, String commentStart, String commentEnd)
            throws Exception {
        int start, end, index = 0;
        StringBuffer buffer = new StringBuffer();

        // Example with "<!--" and "-->": "a<!--x-->b<!--y-->c" gives "abc". Text before each start
        // is copied, index jumps past the matching end, and the tail after the last end is
        // appended.
        for (start = data.indexOf(commentStart); start != -1; start = data.indexOf(commentStart, index)) {
            end = data.indexOf(commentEnd, start + commentStart.length());

            if (end == -1) {
                throw new Exception("Unable to remove comments.  Not well formed");
            }

            buffer.append(data.substring(index, start));

            index = end + commentEnd.length();
        }

        buffer.append(data.substring(index));

        return buffer.toString();
    }

    public static Properties createPropertiesFromString(String delimitedString) {
        // Example: "a=1;b=2" yields a=1 and b=2, with placeholders in values translated, and an
        // entry without '=' gets an empty value. Null or empty input gives an empty map and hence
        // null.
        HashMap map = parseFileList(delimitedString);
        if (map == null || map.size() == 0)
            return null;

        Properties p = new Properties();
        p.putAll(map);

        return p;
    }
}

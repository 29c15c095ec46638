package com.quavilor.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;
import org.jboss.logging.Logger;

/**
 *	Class responsible for Logging
 */
public class Log {
   
    /* Log categories */
    protected static XCache m_categories = XCache.createXCache("Log:Categories");
    
    /* Responses of the session id's we debug */
    protected static HashMap m_debugHttpServletResponse = null;
   
    protected static Vector m_debugUsers = new Vector();
    
    protected static boolean m_init = false;
    
    protected static boolean m_isJBoss = true;
    
    protected static boolean m_isconfigured = false;
    
    /**
     *	log levels
     */
    protected static int m_logLevel = 2;
    
    /* Lock guarding log output */
    protected static Boolean m_synchObject = new Boolean(true);
    
    /**
     *	Retrieves the category given
     *	@param category Category name
     *	@return Category object references
     */
    private static final Category getCategory(String category) {
        // Categories are cached by name, so each name is looked up from log4j only once.
        Category cat = (Category)m_categories.get(category);
        
        if (cat == null) {
            cat = Category.getInstance(category);
            m_categories.put(category, cat);
        }
        
        return cat;
    }
    
    /**
     *	Determines if logging should take place
     *      This is represented by:
     *		DEBUG = 5
     *		INFO = 4
     *		WARN = 3
     *	 	ERROR = 2
     *	 	FATAL = 1
     *  @param level The log4j level we are checking against
     *	@return Returns true if the message type is equal to or above the system log error level
     */
    public static boolean isLogging(char level) {
	// A type matches when its severity is at or above the configured level, because each case
	// falls into the less severe ones below it. With m_logLevel 4 (INFO), 'w' fails its own test
	// and then passes the 'i' test, so it returns true. 'd' matches only at level 5. Any other
	// character returns false.
	boolean result = false;
	// Cases fall through so that more severe types match every lower logging level
	switch (level) {
            case 'f':{
		if (m_logLevel == 1)
			result = true;
            }
            case 'e':{
		if (m_logLevel == 2)
			result = true;
            }
            case 'w':{
		if (m_logLevel == 3)
			result = true;
            }
            case 'i':{
		if (m_logLevel == 4)
			result = true;
            }
            case 'd':{
		if (m_logLevel == 5)
                        result = true;
            }
        }
        return result;
    }
   
    /**
     *	Retrieves the filename used for logging
     *  @return log file name used for logging
     */
    public static String getLogFileName() {
        Category root = Category.getRoot();
        // The appender name can be overridden with the system property. If the root category has
        // no appender by that name, this returns an empty string.
        String fileAppender = System.getProperty("log4j.file.appender", "FILE");
        FileAppender app = (FileAppender)root.getAppender(fileAppender);
        if (app != null) {
            return app.getFile();
        }
        return "";
    }
    
    /**
     *	Checks if the user is beeing monitored
     *	@param session Session ID of user
     *	@return True if being debugged, otherwise false
     */
    public static boolean isDebugSession(String session) {
        // Sessions come from either addDebugUser overload, with or without a response.
        if (m_debugUsers.contains(session)) {
            return true;
        }
        return false;
    }
    
    /**
     *  Sets the filename used for logging
     *  @return True if the file has been set, otherwise false
     */
    public static boolean setLogFileName(String name) {
        Category root = Category.getRoot();
        String fileAppender = System.getProperty("log4j.file.appender", "FILE");
        FileAppender app = (FileAppender)root.getAppender(fileAppender);
        if (app != null) {
            app.setFile(name);
            app.activateOptions();
            return true;
        }
        
        return false;
    }
   
    /**
     *	Sets the logging level
     *      DEBUG = 5
     *      INFO = 4
     *      WARN = 3
     *      ERROR = 2
     *      FATAL = 1
     *	@param level Logging level
     */
    public static void setLoggingLevel(char level) {
        // Any other character leaves the level unchanged and prints nothing.
        switch (level) {
            case 'd':{
		Log.m_logLevel = 5;
   	        System.out.println("Logging level is set to DEBUG");
		break;
            }
            case 'i':{
		Log.m_logLevel = 4;
		System.out.println("Logging level is set to INFO");
		break;
            }
            case 'w':{
		Log.m_logLevel = 3;
		System.out.println("Logging level is set to WARN");
		break;
            }
            case 'e':{
		Log.m_logLevel = 2;
		System.out.println("Logging level is set to ERROR");
		break;
            }
            case 'f':{
		Log.m_logLevel = 1;
		System.out.println("Logging level is set to FATAL");
		break;
            }
        }
    }
    
    /**
     *	Sets the current priority for the console appender.
     *    	It will also call a method which switches the logging level.
     *	@param level Priority to set on the console appender
     *	@return True is operation succeeded, otherwise false
     */
    public static boolean setPriority(char level) {
        Priority p = null;
        switch (level) {
            case 'd':{
            	p = Priority.DEBUG;
            	break;
            }
            case 'i':{
		p = Priority.INFO;
            	break;
            }
            case 'w':{
		p = Priority.WARN;
		break;
            }
            case 'e':{
            	p = Priority.ERROR;
            	break;
            }
            case 'f':{
            	p = Priority.FATAL;
            	break;
            }
        }
        
        // An unknown level character changes neither the console threshold nor m_logLevel.
        if (p == null) {
        	return false;
        }
        
        Category root = Category.getRoot();
        String consoleAppender = System.getProperty("log4j.console.appender", "CONSOLE");
        AppenderSkeleton app = (AppenderSkeleton)root.getAppender(consoleAppender);
        if (app != null) {
            // The threshold is set first and m_logLevel second, so both change only when the
            // console appender exists.
            app.setThreshold(p);
            setLoggingLevel(level);
            return true;
        }
        
        return false;
    }
    
    /**
     *	Prints the stackstrace to the console and log
     *	@param e Any exception type
     */
    public static final void printStackTrace(Exception e) {
        // Stack traces default to FATAL so they pass the level filter at every setting.
        Log.printStackTrace('f', "StackTrace", "", e);
    }
    
    /**
     *	Prints a full stackstrace to the log file and console
     *	@param category Category to log against
     *	@param e Any exception type (child of exception)
     */
    public static final void printStackTrace(String category, Exception e) {
        Log.printStackTrace('f', category, "", e);
    }
    
    /**
     *	Logs the entire stackstrace to the specified category and debug usr session
     *	@param msgType Message type
     *	@param category Category to log against
     *	@param sessionid Debug session
     *	@param e Any exception type (child of exception)
     */
    public static final void printStackTrace(char msgType, String category, String sessionid, Exception e) {
        // The trace is rendered into memory so that it travels through msg() like any other text,
        // including to a debug response.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        StringBuffer sb = sw.getBuffer();
        Log.msg(msgType, category, sessionid, sb.toString());
    }

	/**
	 *  Logs the entire stackstrace of a throwable as FATAL
	 *  @param e Any throwable to log
	 */
	public static final void printStackTrace(Throwable e) {
		Log.printStackTrace('f', "StackTrace", "", e);
	}

    /**
     *  Logs the entire stackstrace to the specified category
     *  @param category Category to log against
     *  @param e Any throwable to log
     */
	public static final void printStackTrace(String category, Throwable e) {
		Log.printStackTrace('f', category, "", e);
	}

    /**
     *	Logs the entire stackstrace to the specified category and debug usr session
     *	@param msgType Message type
     *	@param category Category to log against
     *	@param sessionid Debug session
     *	@param e Any throwable to log
     */
    public static final void printStackTrace(char msgType, String category, String sessionid, Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        StringBuffer sb = sw.getBuffer();
        Log.msg(msgType, category, sessionid, sb.toString());
    }

    /**
     *	Adds a debug session
     *	@param session Session to debug
     *	@param response Response all logged messages will go to
     */
    public static void addDebugUser(String session, HttpServletResponse response) {
        // A null session is ignored, so it is never registered and cannot reach the FORCE
        // redirect.
        if (session == null)
            return;
        
        if (m_debugUsers == null)
           m_debugUsers = new Vector();
            
        if (m_debugHttpServletResponse == null)
           m_debugHttpServletResponse = new HashMap();
            
        // The Vector accepts duplicates. A session added twice stays debugged until it is removed
        // twice.
        m_debugUsers.add(session);
        
        // Without a response, the session only enables DEBUG messages in the log; nothing is
        // written back to the client.
        if (response != null)
            synchronized (m_debugHttpServletResponse) { m_debugHttpServletResponse.put(session, response); }
    }

    /**
     *	Adds a debug session
     *	@param session Session to debug
     */
    public static void addDebugUser(String session) {
        if (m_debugUsers == null)
            m_debugUsers = new Vector();
            
        m_debugUsers.add(session);
    }
    
    /**
     *  Initializes the logging
     */
    public static void init() {
        // Re-reads the console appender threshold so that m_logLevel matches it. Calling this
        // discards any level set only through setLoggingLevel.
        setLoggingLevel(getLoggingLevel());
    }

    /**
     *	Retrieves the logging level desired
     *	@return Logging level
     */	
    public static char getLoggingLevel() {
    	Category root = Category.getRoot();
        String consoleAppender = System.getProperty("log4j.console.appender", "CONSOLE");
        AppenderSkeleton app = (AppenderSkeleton)root.getAppender(consoleAppender);
        // INFO is returned when the console appender is missing, has no threshold, or its threshold
        // is not one of the five priorities.
        char cLevel = 'i';
        if (app != null && app.getThreshold() != null) {
            Priority p = (org.apache.log4j.Priority)app.getThreshold();
            int level = p.toInt();
            switch (level) {
                case Priority.DEBUG_INT:
                    cLevel = 'd';
                    break;
                case Priority.INFO_INT:
                    cLevel = 'i';
                    break;
                case Priority.WARN_INT:
                    cLevel = 'w';
                    break;
                case Priority.ERROR_INT:
                    cLevel = 'e';
                    break;
                case Priority.FATAL_INT:
                    cLevel = 'f';
                    break;
            }
        }
        
        return cLevel;
    }
	
    
    /**
     *	Logs a message for the given priority and category
     *      DEBUG = 5
     *      INFO = 4
     *      WARN = 3
     *      ERROR = 2
     *      FATAL = 1
     *	@param msgType The mssage type using log4j (Stands for DEBUG, INFO, WARN, ERROR, FATAL
     *	@param category Category to log against
     *	@param sessionid Debug session id
     *	@param msg Message to write
     */
    public static void msg(char msgType, String category, String sessionid, String msg) {
        try {
            /** Logging will occur if
             *	the message level is equal or above the system logging error level
             */
            int logLevel = 1;
            // An unrecognised type keeps level 1, so it always passes the filter below, but no
            // switch case writes it anywhere.
            switch (msgType) {
                case 'd':
                    logLevel = 5;
                    break;
                case 'i':
                    logLevel = 4;
                    break;
                case 'w':
                    logLevel = 3;
                    break;
                case 'e':
                    logLevel = 2;
                    break;
                case 'f':
                    logLevel = 1;
                    break;
            }
            
            // Don't log message if the type is less important than what we are currently logging
            if (logLevel > m_logLevel)
            	return;
            
            // The JBoss probe runs once, on the first message that passes the level filter. Later
            // calls reuse the result.
            if (!m_init) {
                m_init = true;
                try {
                	// If this fails JBoss's Logger is not accessible
                    Logger.getLogger("Log");
                }
                catch (Exception e1) {
                    m_isJBoss = false;
                }
            }
            
            // if we are not using JBoss and we have not done so, configure logging
            if (!m_isJBoss && !m_isconfigured) {
                /**
                 *	Configures log4j from the config file.  It will also
                 *	poll the config file to reload all attributes set in the file every 60 seconds.
                 */
                String configFileName = "./logconfig.lcf";
                // log4j re-reads the config file every 60000 ms, which is 60 seconds.
                long watch = 60000;
                PropertyConfigurator.configureAndWatch(configFileName, watch);
                m_isconfigured = true;
            }
            
            // A null msg is displayed as the text "null"
            if (msg == null)
            	msg = "null";
            
            Category cat = null;
            
            // A null session id is treated as FORCE, which sends the message to a debug response
            // even when the caller named no session.
            if (sessionid == null)
            	sessionid = "FORCE";

            // Are we debugging the session or FORCED? Writes to the debug responses take turns.
            if (m_debugHttpServletResponse != null) synchronized (m_debugHttpServletResponse) {
            if ((m_debugHttpServletResponse != null && 
                (m_debugHttpServletResponse.containsKey(sessionid) || sessionid.equals("FORCE"))) && 
                m_debugHttpServletResponse.size() > 0) {
                
                // FORCE borrows the first registered debug session, in HashMap key order. From
                // here on, sessionid holds that key, so the DEBUG check below tests that session
                // instead of FORCE.
                if (sessionid.equals("FORCE")) {
                    Set set = m_debugHttpServletResponse.keySet();
                    Object o[] = set.toArray();
                    sessionid = (String) o[0];
                }

                    HttpServletResponse httpResponse = (HttpServletResponse)m_debugHttpServletResponse.get(sessionid);
                    try {
                    	PrintWriter pw = httpResponse.getWriter();
                        switch (msgType) {
                            case 'd':
                                pw.write("["+category+"] DEBUG - " + msg + "\n");
                                break;
                            case 'i':
                                pw.write("["+category+"] INFO - " + msg + "\n");
                                break;
                            case 'w':
                                pw.write("["+category+"] WARN - " + msg + "\n");
                                break;
                            case 'e':
                                pw.write("["+category+"] ERROR - " + msg + "\n");
                                break;
                            case 'f':
                                pw.write("["+category+"] FATAL - " + msg + "\n");
                                break;
                        }
                        
                    	// Flushing after each line pushes the text to the client right away
                    	// instead of waiting for the response to be committed.
                    	pw.flush();
                	}
                	catch (Exception e) {    					
                		e.printStackTrace();
                		// A response that can no longer be written to stops being a debug target.
                		// This also calls init(), which resets the level from the console
                		// appender.
                		Log.removeDebugUser(sessionid);
                	}
            }
            }
            
            // Serialize file/console output
            synchronized (m_synchObject) {
                // Write to the log file or console
                switch (msgType) {
                    case 'd':
                        // DEBUG messages reach the log only for sessions registered with
                        // addDebugUser. Other levels are logged regardless of session.
                        if (!m_debugUsers.contains(sessionid)) 
                           break;
                        if (m_isJBoss)
                            Logger.getLogger(category).debug(msg);
                        else {
                            cat = Log.getCategory(category);
                            cat.debug(msg);
                        }
                        break;
                    case 'i':
                        if (m_isJBoss)
                            Logger.getLogger(category).info(msg);
                        else {
                            cat = Log.getCategory(category);
                            cat.info(msg);
                        }
                        break;
                    case 'w':
                        if (m_isJBoss)
                            Logger.getLogger(category).warn(msg);
                        else {
                            cat = Log.getCategory(category);
                            cat.warn(msg);
                        }
                        break;
                    case 'e':
                        if (m_isJBoss)
                            Logger.getLogger(category).error(msg);
                        else {
                            cat = Log.getCategory(category);
                            cat.error(msg);
                        }
                        break;
                    case 'f':
                        if (m_isJBoss)
                            Logger.getLogger(category).fatal(msg);
                        else {
                            cat = Log.getCategory(category);
                            cat.fatal(msg);
                        }
                        break;
                }
            }
        } catch (Exception e2) {
        	// Any failure is reported on stdout and never propagated, so logging cannot break the
        	// caller.
        	System.out.println("[Log] Error occured while writing message: " + msg);
        	System.out.println("[Log] Error was: " + e2.getMessage());
        }
    }
    
    /**
     *	Removes the debug session from the log
     */
    public static void removeDebugUser(String session) {
        // Side effect: the logging level is resynchronised with the console appender threshold.
        init();
        if (m_debugUsers == null)
            return;
        // Vector.remove removes only the first occurrence of the session.
        if (m_debugUsers.contains(session))
           m_debugUsers.remove(session);

        if (m_debugHttpServletResponse == null)
            return;
        synchronized (m_debugHttpServletResponse) {
        if (m_debugHttpServletResponse.containsKey(session))
            m_debugHttpServletResponse.remove(session);
        }
    }
}

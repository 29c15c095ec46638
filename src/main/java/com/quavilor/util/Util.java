/*
 * Static helpers for servlet and database code: dumping request parameters, escaping text for XML,
 * reading profile settings from the "ipac_admin" database, parsing XML strings into DOM trees and
 * searching them, naming the calling method for log text, and checking the schema revision. Each
 * profile lookup opens its own DBConnection, closes the statement, result set and connection in a
 * finally block, logs SQLException through Log.msg with getMethodName(), and returns a default
 * instead of throwing. isDBVersionGeaterThan72 instead takes a connection from the caller and
 * closes it before returning.
 */
package com.quavilor.util;

import com.quavilor.hip.jsp.OpenURL;
import com.quavilor.hip.util.GlobalSettingsMap;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.xml.SAXErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class Util {

	private final static String m_whoami = "Util";
	/**
	 * Reference revision for isDBVersionGeaterThan72; the stored revision must be strictly newer
	 * than this to count as greater.
	 */
	private final static String database_version ="7.3.158.0";
	
	/**
	 * Debug dump to standard output, one line per parameter name, in the order the request
	 * enumerates them.
	 */
	public static void printRequestParameters(HttpServletRequest request) {

		System.out.println("-------------Start Printing Parameters --------------------------");	
		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
		String st = null;
		String str = null;
		String name = (String) e.nextElement();
		String[] values = request.getParameterValues(name);

		if (values.length > 0) {
			st = "Name of this parameter is \"" + name + "\""  + " and it's ";
			// Joins all values with commas and no trailing comma, so values {"a","b"} give "a,b".
			for (int i = 0; i < values.length; i++) 	
				str = (str == null ? "" : str) + values[i] + ((i < (values.length - 1)) ? "," : "");

			// Chooses the wording by count: one value prints "value is a", two print "values are
			// a,b".
			st = st + (values.length > 1 ? "values are  " : "value is ") + str;
			System.out.println(st);		
		} else {
			System.out.println("Name of this parameter is " + name + " and its value is " + values[0]);
		}

		}
		System.out.println("-------------End Printing Parameters --------------------------");	

	}

/**
    Replaces < and & with XML entities.
    @param s the input string
  */
	
	
	
  public static String escapeXML(String s)
  {
     // Only < and & are replaced; > and quotes are copied unchanged, so "a<b & c>d" becomes
     // "a&lt;b &amp; c>d". A null s throws NullPointerException.
     StringBuffer sb = new StringBuffer();
     for (int i = 0; i < s.length(); i++)
     {
        if (s.charAt(i) == '<') sb.append("&lt;");
        else if (s.charAt(i) == '&') sb.append("&amp;");
        else sb.append(s.charAt(i));
     }
     return sb.toString();
  }	

	/**
	 * Get the profile location for the profile passed in the request
	 * 
	 * @param request -
	 *            request carrying the "profile" parameter (search group)
	 * @return the profile location
	 */

public static String getProfileLocation(HttpServletRequest request) {

	String location = null;
	String profile = null;
	profile = request.getParameter("profile");
	
	// Connection is opened under the "ipac_admin" name; it is released in the finally block
	// whatever happens.
	DBConnection conn = new DBConnection("ipac_admin");
	// open a connection to the db
	Connection mainDb = conn.getDBConnection();
	
	
	PreparedStatement stmt = null;
	ResultSet rs = null;

	try {
		String sql = "select location from search_horizon where search_group=?";

		stmt = mainDb.prepareStatement(sql);
		
		stmt.setString(1, profile);
		
		rs = stmt.executeQuery();

		// Only the first matching row is used; with no row for the profile, location stays null.
		if (rs.next()) {
			location = rs.getString("location");
		}

		// Closed and set to null here so the finally block does not close them a second time on
		// the normal path.
		rs.close();
		rs = null;

		stmt.close();
		stmt = null;
	} catch (SQLException eSQL) {
		// On a SQL failure the error is only logged and the method still returns null.
		Log.msg('e',m_whoami,"",
				"Exception in method " + getMethodName() + "--" + eSQL.getMessage());
	} finally {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			Log.printStackTrace(e);
		}

		conn.closeDBConnection(mainDb);
	}

	return location;
  }

	/**
	 * Get the source type of the default data pool source of the profile
	 * 
	 * @param profile -
	 *            search group
	 * @return the source type, or -1 if not found
	 */
public static int getProfilePrimarySourceType(String profile) {
    
    int sourceType = -1;
    
    DBConnection conn = new DBConnection("ipac_admin");
    if (conn == null) {
    	return sourceType;
    }
    
    // open a connection to the db
    Connection mainDb = conn.getDBConnection();
    // Without a connection the method returns -1 before building the query.
    if (mainDb == null) {
    	return sourceType;
    }
    
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
        // Joins the profile's datapool marked default_datapool=1 through datapool_source to its
        // source, so the result is that source's source_type.
        String sql = "select s.source_type from search_datapool p, datapool_source d, source s ";
        sql = sql + "where p.search_group=? and p.datapool_num=d.datapool_num and p.default_datapool=1 and s.source_num=d.source_num";  

        
        stmt = mainDb.prepareStatement(sql);
        
        stmt.setString(1, profile);
        
                
        rs = stmt.executeQuery();

        // If several sources match, only the first row returned is used.
        if (rs.next()) {
            sourceType = rs.getInt(1);
        }

        rs.close();
        rs = null;

        stmt.close();
        stmt = null;
    } catch (SQLException eSQL) {
        Log.msg('e',m_whoami,"",
                "Exception in method " + getMethodName() + "--" + eSQL.getMessage());
    } finally {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
 
        conn.closeDBConnection(mainDb);
    }

    return sourceType;
  }

	/**
	 * This method will read the links of the given type from the EXTERNAL_LINK table
	 * for the profile and populates a list
	 * 
	 * @param request -
	 *            request carrying the "profile" parameter (search group)
	 * @return the list of links
	 */

public static ArrayList readlinksFromDatabase(HttpServletRequest request,
        int linktype,String m_sessionid) {

	ArrayList links = new ArrayList(); // holds the links

	OpenURL url = null;

	// fall back to the default profile if none passed
	String profile = request.getParameter("profile");

	// A missing or empty "profile" parameter falls back to the default profile from the
	// "global.settings.map" entry, if that entry exists.
	if (profile == null || profile.equals("")) {
		GlobalSettingsMap globalSettingsMap = (GlobalSettingsMap) NonSerializableFactory.lookup("global.settings.map");
		if (globalSettingsMap != null) {
		 profile = globalSettingsMap.getDefaultProfile();
		}
	}
	
	// With no profile from either place, an empty list is returned and no database work is done.
	if (profile == null || profile.equals("")) {
		return links;
	} else {
		// get database connection
		DBConnection conn = new DBConnection("ipac_admin");

		// open a connection to the db
		Connection mainDb = conn.getDBConnection();

		//need to close statement and resultset
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {

			// The profile is bound as a parameter, while linktype is an int appended into the SQL
			// text.
			String sql = "select    URL,IMAGE_PATH,"
					+ "EXTERNAL_LINK_TYPE_ID,EXTERNAL_LINK_OPEN_TYPE_ID,"
					+ "RPA_PROXY_ADDRESS,RPA_PROXY_PORT,LABEL,IS_VALIDATED_DURING_SEARCH,ORD "
					+ "from EXTERNAL_LINK  link,SEARCH_EXTERNAL_LINK  slink where"
					+ " link.EXTERNAL_LINK_ID= slink.EXTERNAL_LINK_ID and "
					+ "slink.SEARCH_GROUP=?" + " and "
					+ " EXTERNAL_LINK_TYPE_ID = " + linktype;

			stmt = mainDb.prepareStatement(sql);
			stmt.setString(1, profile);

			rs = stmt.executeQuery();

			url = new OpenURL();
			
			while (rs.next()) {
				url = new OpenURL();
				url.setLinkType(rs.getInt("EXTERNAL_LINK_TYPE_ID"));
				url.setOpenType(rs.getInt("EXTERNAL_LINK_OPEN_TYPE_ID"));
				url.setURL(rs.getString("URL"));
				url.setProxyAddress(rs.getString("RPA_PROXY_ADDRESS"));
				url.setProxyPort(rs.getInt("RPA_PROXY_PORT"));
				url.setLabel(rs.getString("LABEL"));
				url.setImagePath(rs.getString("IMAGE_PATH"));
				// ORD is read as text and parsed, so a non-numeric value throws
				// NumberFormatException, which the SQLException handler does not catch; the
				// finally block still closes the resources.
				url.setSequence(Integer.parseInt(rs.getString("ORD")));
				// Links of type 3 are always marked for validation; other types take
				// IS_VALIDATED_DURING_SEARCH, where only 1 means true.
				if (url.getLinkType()==3)
					url.setValidation(true);				
				else
					url.setValidation(rs.getInt("IS_VALIDATED_DURING_SEARCH") == 1);
				links.add(url);
			}
		} catch (SQLException eSQL) {
			// After a failure mid-loop, the rows already read stay in the returned list.
			Log.msg('e',m_whoami,m_sessionid,
					"Exception in method " + getMethodName() + "--" + eSQL.getMessage());	
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				Log.msg('i',m_whoami,m_sessionid,
						"Exception in method " + getMethodName() + " while closing either Statement or ResultSet object");
			}
			// Closing the connection has its own try, so an error closing the statement or result
			// set cannot skip it.
			try {
				conn.closeDBConnection(mainDb);
			} catch (Exception e) {
				Log.msg('i',m_whoami,m_sessionid,
						"Exception in method " + getMethodName() + " while closing Connection object");
			}
		}
		
		mainDb = null;
	}

	return links;

  }


 /**
  * Parse the xml message
  * 
  * @return Document if parse OK else null
  */
   public static Document parseMessage(String msg,String m_sessionid)
   {
       Document doc = null;
       try
       {
          // Non-validating, with external entities, external DTD loading and entity expansion
          // turned off, so the parsed document depends only on msg.
          DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
          dbf.setValidating(false);
          // do not resolve external entities or DTDs
          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          dbf.setExpandEntityReferences(false);
          DocumentBuilder db = dbf.newDocumentBuilder();
          db.setErrorHandler(new SAXErrorHandler());
          StringReader sr = new StringReader(msg);
          InputSource is = new InputSource(sr);
          doc = db.parse(is);
       } catch (Exception ex) {
    	   Log.msg('e',m_whoami,m_sessionid,
    		        "Exception in method "+getMethodName()+" while parsing data: "+ex.getLocalizedMessage()  );
       }      
       return doc;
   }
   
   /**
    * Collects matching elements depth-first in document order; an empty list means no match.
    */
   public static ArrayList extract(Element element, String name)
   {
       ArrayList v = new ArrayList();
       extract(element,name,v);
       return v;
   }

   
   /**
    * Searches the whole tree before taking the first hit; returns null when nothing matches.
    */
   public static Element extractFirst(Element element, String name)
   {
       ArrayList v = new ArrayList();
       extract(element,name,v);
       if (v.size() > 0)
           return (Element) v.get(0);
       else
           return null;
   }

   
   
   
   /**
    * The node itself is tested first, and once an element matches, its descendants are not
    * searched. For <a><b><b/></b><b/></a>, searching from a for "b" returns the outer b and the
    * last b, not the nested one. Non-element nodes are ignored.
    */
   private static void extract(Node node, String name, ArrayList v)
         {
             if (node.getNodeType() == Node.ELEMENT_NODE)
             {
               if (node.getNodeName().equals(name))
               {
                  v.add(node);
               }
              else
              {
                 NodeList children = node.getChildNodes();
                 for (int i=0;  i < children.getLength(); i++)
                 {
                    extract(children.item(i),name,v);
                 }
              }
             }
         }

   
   
   
   /**
    * Only direct TEXT_NODE children are joined; text inside child elements and CDATA sections is
    * skipped. <p>a<b>x</b>c</p> gives "ac". A non-element node gives "".
    */
   public static String getText(Node node)
   {
       StringBuffer text = new StringBuffer();
        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
          NodeList children = node.getChildNodes();
          for (int i=0;  i < children.getLength(); i++)
          {
              Node n = children.item(i);
              if (n.getNodeType() == Node.TEXT_NODE)
              {
                   Text t = (Text) n;
                   text.append(t.getData());

              }
          }
        }
       return text.toString();
   }
	
/**
 * Index 0 of the stack trace is this method and index 1 is its caller, so log messages name the
 * method that called getMethodName.
 */
public static String getMethodName(){
	Throwable t=new Throwable();
	StackTraceElement[] elements = t.getStackTrace();
	String method = elements[1].getMethodName();

	
	return method;
} 

	
	/**
	 * Reads database_revision from the first row of matham and returns true only when it is newer
	 * than database_version. The connection passed in is closed before returning, so the caller
	 * must not use it afterwards.
	 */
	public static boolean isDBVersionGeaterThan72(Connection dbConn){
		Statement stmt = null;
		ResultSet rs = null;
		boolean dbversion=false;
		try {
			stmt = dbConn.createStatement();
			rs = stmt.executeQuery("select database_revision from matham");
			if(rs.next()){
				String db=rs.getString(1);
				// Compared part by part as numbers, so 7.3.1000.0 is newer than 7.3.158.0.
				String[] dbParts=db.trim().split("\\."), refParts=database_version.split("\\.");
				int cmp=0;
				for(int p=0;cmp==0 && p<Math.max(dbParts.length,refParts.length);p++)
					cmp=Integer.compare(p<dbParts.length?Integer.parseInt(dbParts[p]):0,p<refParts.length?Integer.parseInt(refParts[p]):0);
				if(cmp>0)
					dbversion=true;
				else
					dbversion=false;
			}
		} catch (Exception e) {
			
			// Any failure, including a non-numeric revision part, leaves the result false without
			// logging.
			e.fillInStackTrace();
		}finally {
			
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				Log.printStackTrace(e);
			}
						 
		      	// Closes the caller's connection even when the query succeeded.
		      	try {
					if (dbConn != null) {
						dbConn.close();
					}
				} catch (Exception e) {
					Log.printStackTrace(e);
				}
		
		}
		return dbversion;
	}
	
	

	}

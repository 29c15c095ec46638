package com.quavilor.util;

import com.quavilor.util.ejb.VersionEJB;
import com.quavilor.util.ejb.VersionEJBHome;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Set;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.xml.parsers.FactoryConfigurationError;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *  Utility to get the Version of the program
 */
public class Version
{
  /**
   * If jboss.server.home.dir is unset, string concatenation makes the deploy dir "null/deploy/".
   */
  private static String SERVER_HOME_DIR = System.getProperty("jboss.server.home.dir");
  protected static String SERVER_DEPLOY_DIR = SERVER_HOME_DIR + "/deploy/";
  /**
   * These fields are traverse's parse state. They persist between calls, so getVersionMap resets
   * them on both exit paths.
   */
  protected static String  title = null;
  protected static String  version = null;
  protected static boolean isTitle = false;
  protected static boolean isVersion = false;
/**
 * Collect the versions of the deployed application archive and of the
 * loaded Quavilor packages and return them in a hashmap.
 *
 * @return versionmap containing versions with title as key
 */

  public static HashMap getVersionMap()
  {
    try
    {
      new File(SERVER_DEPLOY_DIR);
      String appServerArchive = 
             System.getProperty("quavilor.application.server.name","quavilor.ear");
      // Entries from the archive's XML go in first. A package adds an entry only when its vendor
      // starts with "Quavilor" and its title is not already present, so the XML version wins on a
      // duplicate title. A package without an implementation version is stored with a null value.
      HashMap map = getVersionMapFromXML(appServerArchive);
      
      Package[] packages = Package.getPackages();
      for (int i = 0; i < packages.length; ++i) {
          
          String title = packages[i].getImplementationTitle();
          String vendor = packages[i].getImplementationVendor();
          String version = packages[i].getImplementationVersion();
          
          if(vendor != null && vendor.startsWith("Quavilor") && title != null && !map.containsKey(title)) {
              map.put(title, version);
          }
      }
      
      Version.title = null;
      Version.version = null;
      isTitle = false;
      isVersion = false;
      
      return map;
    }
    catch(Exception e)
    {
        Log.printStackTrace(e);
    }
    // Returns null on failure, whereas the XML readers return an empty map.
    Version.title = null;
    Version.version = null;
    isTitle = false;
    isVersion = false;    
    return null;
  }


  /**
   * Read XML containing the horizon database signature.
   *
   */
  public static String getHorizonDatabaseXML()
  {
	  // Returns "" when the lookup, the bean creation or the call fails.
	  String xml = "";
	
	  try
	  {
	    InitialContext jndiContext = new InitialContext();
	    // The JNDI name is the optional quavilor.context.ds.lookup.prefix followed by "VersionEJB".
	    // With no prefix set it is just "VersionEJB".
	    String lookupName = System.getProperty("quavilor.context.ds.lookup.prefix","") + "VersionEJB";
	    Object ref = jndiContext.lookup(lookupName);
	    VersionEJBHome home = (VersionEJBHome) PortableRemoteObject.narrow(ref, VersionEJBHome.class);
	    VersionEJB version = home.create();
	    xml = version.getHorizonDatabaseXML();
	  }
	    catch (IOException e)
	  {
	      Log.msg('e', "Version", "FORCE", "i/o error: " + e.getMessage());
	  }
	  catch (Exception e)
	  {
	      Log.msg('e', "Version", "FORCE", e.getMessage());
	  }
	  return xml;
  }
  

  /**
   * Read XML containing the verions and parse it into a HashMap
   *
   * @return HashMap that contains the contents of the XML doc
   */
  public static HashMap getVersionMapFromXML( String archiveName )
  {
    // Errors are only logged, so any failure returns an empty map.
    HashMap versionMap = new HashMap();
    try
    {
      InitialContext jndiContext = new InitialContext();
      String lookupName = System.getProperty("quavilor.context.ds.lookup.prefix","") + "VersionEJB";
      Object ref = jndiContext.lookup(lookupName);
      VersionEJBHome home = (VersionEJBHome) PortableRemoteObject.narrow(ref, VersionEJBHome.class);
      VersionEJB version = home.create();
      String xml = version.getVersionXML(archiveName);

      DOMParser parser = new DOMParser();
      // do not resolve external entities or DTDs
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      StringReader reader = new StringReader(xml);
      InputSource is = new InputSource(reader);
      parser.parse(is);
      DocumentImpl document = (DocumentImpl)parser.getDocument();
      

      traverse(document, versionMap);
    } catch (FactoryConfigurationError e)
     {
         Log.msg('e', "Version", "FORCE", "Unable to get a document builder factory: " + e.getMessage());
     }
    catch (SAXException e)
      {
          Log.msg('e', "Version", "FORCE", "Parsing error: " + e.getMessage());
      }

    catch (IOException e)
      {
          Log.msg('e', "Version", "FORCE", "i/o error: " + e.getMessage());
      }

    catch (Exception e)
      {
          Log.msg('e', "Version", "FORCE", e.getMessage());
      }

    return versionMap;
  }


  /**
   * Parse the version.xml into the HashMap
   *
   */

  private static String traverse(Node node, HashMap map)
  {

    // Walks the tree depth first and returns a text node's value, or null for other nodes. Every
    // text node is a token, whitespace-only ones included. The token "Implementation-Title" arms
    // the title and the next token becomes it; "Implementation-Version" does the same for the
    // version. When both are set, the pair is stored and the state is cleared. Tokens
    // Implementation-Title, core, Implementation-Version, 1.2 store core=1.2.
    int type = node.getNodeType();
    String value = null;

    if (type == Node.TEXT_NODE)
    {
      value = node.getNodeValue();
    }

    NodeList children = node.getChildNodes();

    if (children != null)
    {
      for (int i = 0; i < children.getLength(); i++)
      {

        String data = traverse(children.item(i), map);

        if(data != null)
        {

          if(data.equals("Implementation-Title"))
          {
            isTitle = true;
          }
          else
          {
            if (isTitle)
            {
              // Taking a new title clears any version, so a title pair must come before its
              // version pair. In the opposite order the version is dropped.
              if (title == null)
              {
                title = data;
                version = null;
                isVersion = false;
              }
            }
          }

          if(data.equals("Implementation-Version"))
          {

            isVersion = true;

          }
          else
          {


            if (isVersion)
            {
              if (version == null)
              {
                version = data;
              }
            }
          }

          if ((title !=null) && (version != null))
          {

            map.put(title, version);

            title = null;
            version = null;
            isTitle = false;
            isVersion = false;

          }
        }
      }
    }

    return value;
  }





  /**
   * Builds <versions><jar><title/><version/></jar>...</versions> in HashMap iteration order, which
   * is unspecified. Returns "" when getVersionMap returns null and null if building fails. A null
   * version is written as "null".
   */
  public static String getVersions()
  {
    try
    {
      HashMap map = getVersionMap();
      
      if(map == null) 
      return ""; // map may be null if the lookup failed
      
      StringBuffer buffer = new StringBuffer();

      buffer.append("<versions>");

      Set set = map.keySet();
      Object[] o = set.toArray();
      for (int i = 0; i < o.length; i++)
      {
        String title = (String)o[i];
        String version = (String)map.get(title);

        buffer.append("<jar>");
        buffer.append("<title>");
        buffer.append(title);
        buffer.append("</title>");
        buffer.append("<version>");
        buffer.append(version);
        buffer.append("</version>");
        buffer.append("</jar>");
      }
      buffer.append("</versions>");

      return buffer.toString();
    }
    catch (Exception e)
    {
      Log.printStackTrace(e);
    }
    return null;
  }
  

  /**
   * Read XML containing the OS properties and parse it into a HashMap
   *
   * @return HashMap that contains the contents of the XML doc
   */
  public static HashMap getOSVersionMapFromXML()
  {
    // Uses the same token parsing as getVersionMapFromXML, so values are stored only under
    // Implementation-Title and Implementation-Version tokens. The shared parse state is not reset
    // afterwards.
    HashMap versionMap = new HashMap();
    try
    {
      InitialContext jndiContext = new InitialContext();
      String lookupName = System.getProperty("quavilor.context.ds.lookup.prefix","") + "VersionEJB";
      Object ref = jndiContext.lookup(lookupName);
      VersionEJBHome home = (VersionEJBHome) PortableRemoteObject.narrow(ref, VersionEJBHome.class);
      VersionEJB version = home.create();
      String xml = version.getSystemPropertiesXML();
      DOMParser parser = new DOMParser();
      // do not resolve external entities or DTDs
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      StringReader reader = new StringReader(xml);
      InputSource is = new InputSource(reader);
      parser.parse(is);
      DocumentImpl document = (DocumentImpl)parser.getDocument();
      traverse(document, versionMap);
    } catch (FactoryConfigurationError e)
     {
         Log.msg('e', "Version", "FORCE", "Unable to get a document builder factory: " + e.getMessage());
     }
    catch (SAXException e)
      {
          Log.msg('e', "Version", "FORCE", "Parsing error: " + e.getMessage());
      }

    catch (IOException e)
      {
          Log.msg('e', "Version", "FORCE", "i/o error: " + e.getMessage());
      }

    catch (Exception e)
      {
          Log.msg('e', "Version", "FORCE", e.getMessage());
      }

    return versionMap;

  }
  

  public static void main(String[] args)
  {
    HashMap map = Version.getVersionMap();
    System.out.println(map);
  }

  static class AllElements implements NodeFilter
  {
    public short acceptNode(Node node)
    {
      if (node.getNodeType() == Node.ELEMENT_NODE)
        return NodeFilter.FILTER_ACCEPT;
      else
        return NodeFilter.FILTER_ACCEPT;
    }
  }

}

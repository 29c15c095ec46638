/*
 * Session bean that reports server diagnostics as XML strings built by hand. Each public method
 * appends XML_HEADER and then elements to a StringBuffer, which it returns. The database reports
 * draw a pooled connection from getConnection. The second database is reached through a temporary
 * connection opened for the default profile stored in ipac_global. getVersionXML unpacks a
 * deployed archive into tmp/version under the server home, reads the manifests of the archive and
 * of each extracted file, and removes that scratch directory in finally.
 */
package com.quavilor.util.ejb;

import com.quavilor.adapter.jhorizon.HzConnection;
import com.quavilor.jgryphon.GrConnection;
import com.quavilor.search.BroadcastSession;
import com.quavilor.util.StringEx;
import com.quavilor.util.ZipExtract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;
import javax.sql.DataSource;

public class VersionEJBBean implements SessionBean
{

	/**
	 * Read once at class load; if the property is unset, every derived path starts with "null".
	 */
	private static final String SERVER_HOME_DIR = System.getProperty("jboss.server.home.dir");

	/**
	 * JNDI name of the pool; getConnection prepends the optional lookup prefix.
	 */
	private static final String DATAPOOL_NAME = "ipac_admin";

	/**
	 * Each row supplies SCRIPTNAME and IS_APPLIED for the scripts section of the admin report.
	 */
	private static final String DATABASE_SQL = "SELECT * FROM DBUPDATE";

	private static final String XML_HEADER = "<?xml version=\"1.0\"?>";

	public VersionEJBBean()
	{
	}

	/**
	 * This method gets the Horizon database properties
	 *
	 */
	public String getHorizonDatabaseXML() throws RemoteException
	{
		Connection conn = null;
		HzConnection hzConn = null;
		Connection horizonDbConn = null;
		Statement stmt = null;
		ResultSet rs = null;
		GrConnection grConn = null;
		StringBuffer xml = new StringBuffer();
		xml.append(XML_HEADER);

		try
		{
			//
			// Get the conn object from the pool
			//
			String defaultProfile = "";

			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select default_profile from ipac_global");
			if (rs.next())
			{
				defaultProfile = rs.getString("default_profile");
			}

			grConn = BroadcastSession.openTemporaryConnection(defaultProfile, "1");
			if (grConn == null)
			{
				// Thrown inside the try, so the catch below prints it and rethrows a new
				// RemoteException with the same message.
				throw new RemoteException("Unable to get GrConnection, null");
			}

			// If the temporary connection is not an HzConnection, the ClassCastException also
			// surfaces as RemoteException.
			hzConn = (HzConnection)grConn;

			horizonDbConn = hzConn.getDatabaseConnection();

			DatabaseMetaData cMeta = horizonDbConn.getMetaData();

			xml.append("<database>");

			xml.append("<connection>");
			xml.append("<url>");
			xml.append(cMeta.getURL());
			xml.append("</url>");
			xml.append("<username>");
			xml.append(cMeta.getUserName());
			xml.append("</username>");
			xml.append("</connection>");

			xml.append("<driver>");
			xml.append("<name>");
			xml.append(cMeta.getDriverName());
			xml.append("</name>");
			xml.append("<version>");
			xml.append(cMeta.getDriverVersion());
			xml.append("</version>");
			xml.append("</driver>");

			xml.append("</database>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		}
		finally
		{
			// Each close has its own try so that one failure still lets the rest run; the
			// temporary connection is released last, after the database connection taken from it.
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			try
			{
				if (stmt != null)
				{
					stmt.close();
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				if (conn != null)
				{
					conn.close();
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				if (horizonDbConn != null)
				{
					horizonDbConn.close();
				}
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			BroadcastSession.closeTemporaryConnection(grConn);
		}

		return ( xml.toString() );
	}

	/**
	 * This method gets the Admin database properties
	 *
	 */
	public String getAdminDatabaseXML() throws RemoteException
	{
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		StringBuffer xml = new StringBuffer();

		xml.append(XML_HEADER);
		// The opening tag and its closing tag sit outside the try, so even a failed query returns
		// a header and a database element, possibly with partial children.
		xml.append("<database>");

		try
		{
			// get the conn object from the pool
			conn = getConnection();
			DatabaseMetaData cMeta = conn.getMetaData();

			xml.append("<connection>");
			xml.append("<url>");
			xml.append(cMeta.getURL());
			xml.append("</url>");
			xml.append("<username>");
			xml.append(cMeta.getUserName());
			xml.append("</username>");
			xml.append("</connection>");

			xml.append("<driver>");
			xml.append("<name>");
			xml.append(cMeta.getDriverName());
			xml.append("</name>");
			xml.append("<version>");
			xml.append(cMeta.getDriverVersion());
			xml.append("</version>");
			xml.append("</driver>");

			xml.append("<scripts>");

			stmt = conn.createStatement();
			rs = stmt.executeQuery(DATABASE_SQL);

			while (rs.next())
			{
				xml.append("<script>");
				xml.append("<name>");
				xml.append(rs.getString("SCRIPTNAME"));
				xml.append("</name>");
				xml.append("<applied>");
				xml.append(rs.getString("IS_APPLIED"));
				xml.append("</applied>");
				xml.append("</script>");
			}
			
			xml.append("</scripts>");
		}
		catch (Exception e)
		{
			// Errors are printed, not thrown, so this method never signals failure to the caller.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}

				if (stmt != null)
				{
					stmt.close();
				}

				if (conn != null)
				{
					conn.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		xml.append("</database>");

		return ( xml.toString() );
	}

	/**
	 * This method gets the System properties
	 *
	 */
	public String getSystemPropertiesXML() throws RemoteException
	{
		Properties prop = System.getProperties();
		// Keys come from the Hashtable behind Properties, so the order of the property elements is
		// unspecified.
		Enumeration enumeration = prop.keys();
		StringBuffer xml = new StringBuffer();
		xml.append(XML_HEADER);

		xml.append("<system-properties>");

		while ( enumeration.hasMoreElements() )
		{
			xml.append("<property>");
			xml.append("<name>");
			String name = (String)enumeration.nextElement();
			xml.append(name);
			xml.append("</name>");
			xml.append("<value>");
			// getProperty yields null for an entry whose value is not a String, and the buffer
			// appends it as "null".
			xml.append( prop.getProperty(name) );
			xml.append("</value>");
			xml.append("</property>");

		}

		// Both memory figures are in bytes from Runtime; free memory is measured within the
		// current total heap, not the maximum.
		xml.append("<total-memory>");
		xml.append(getJavaTotalMem());
		xml.append("</total-memory>");

		xml.append("<free-memory>");
		xml.append(getJavaFreeMem());
		xml.append("</free-memory>");

		xml.append("</system-properties>");

		return ( xml.toString() );
	}

	/**
	 * This method gets the Versions of all the jar files configured Takes in the
	 * name of the original archive
	 *
	 * @return String
	 */
	public String getVersionXML(String archiveName) throws RemoteException
	{
		String response = "";
		StringBuffer xml = new StringBuffer();

		xml.append(XML_HEADER);
		xml.append("<archive-versions>");

		try
		{
			File deployDir = new File(SERVER_HOME_DIR + "/deploy/");
			// For example, "../conf/x.jar" resolves outside deploy, so the IOException is caught
			// below and the response holds only an empty archive-versions element.
			if ( !isInsideDir(deployDir, new File(deployDir, archiveName)) )
			{
				throw new IOException("Archive is not located in the deploy directory: " + archiveName);
			}

			// Extracts into the shared scratch directory, whose top-level files getJarFileVersions
			// later inspects.
			ZipExtract.extractAllToDisk(SERVER_HOME_DIR + "/deploy/" + archiveName,
					SERVER_HOME_DIR + "/tmp/version/");

			// Opens the deployed archive itself to read its own manifest, separate from the
			// extracted copies.
			JarFile jFile = new JarFile(SERVER_HOME_DIR + "/deploy/" + archiveName);

			xml.append("<parent-archive>");

			xml.append("<entry>");

			xml.append("<jar-file-name>" + archiveName + "</jar-file-name>");

			xml.append( getJarAttributes(jFile) );

			xml.append("</entry>");

			xml.append("</parent-archive>");

			jFile.close();

			String result = getJarFileVersions(SERVER_HOME_DIR + "/tmp/version/");

			xml.append("<child-archives>");

			xml.append(result);

			xml.append("</child-archives>");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The scratch directory is removed even after a failure, so the next call extracts
			// into an empty directory.
			try
			{
				File f = new File(SERVER_HOME_DIR + "/tmp/version/");
				deleteDir(f);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		xml.append("</archive-versions>");

		response = xml.toString();

		return response;
	}

	private Connection getConnection()
	{
		try
		{
			// The lookup name is the prefix property plus the pool name; for example, a prefix of
			// "java:/" gives "java:/ipac_admin". Any failure is printed and null is returned.
			InitialContext ctx = new InitialContext();
			String prefix = System.getProperty("quavilor.context.ds.lookup.prefix", "");
			DataSource ds = (DataSource)PortableRemoteObject
					.narrow(ctx.lookup(prefix + DATAPOOL_NAME), DataSource.class);

			Connection conn = ds.getConnection();

			return ( conn );
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return ( null );
		}
	}

	private String getFileFromURL(URL url)
	{
		// Everything up to and including the first "file:/" is cut, so "file:/srv/a.jar!/x"
		// becomes "srv/a.jar!/x" before the replace and separator passes.
		String fileName = url.getFile();
		int pos = fileName.indexOf("file:/");

		if (pos != -1)
		{
			fileName = fileName.substring(pos + 6);
		}

		fileName = StringEx.replace(fileName, "!", "-contents");
		fileName = cleanPathSeparator(fileName);

		return fileName;
	}

	private String getJarAttributes(JarFile jFile) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		// A jar without a manifest returns null here, and the NullPointerException goes to the
		// caller's catch.
		Manifest mf = jFile.getManifest();

		sb.append( getAttributes(mf.getMainAttributes() ) );

		// Attributes from the main section and from each named section are flattened into one list
		// of attribute elements; the section names themselves are not written.
		Map map = mf.getEntries();

		Set pSet = map.keySet();

		Object objA[] = pSet.toArray();

		for (int x = 0; x < objA.length; x++)
		{
			String attribute = (String)objA[x];

			Attributes att = (Attributes)map.get(attribute);

			sb.append( getAttributes(att) );
		}

		return sb.toString();
	}

	private String getAttributes(Attributes att)
	{
		StringBuffer sb = new StringBuffer();
		// Keys are Attributes.Name objects; toString gives the header name that getValue looks up.
		Set set = att.keySet();
		Object[] o = set.toArray();

		for (int j = 0; j < o.length; j++)
		{
			String attName = o[j].toString();
			String attValue = att.getValue(attName);

			sb.append("<attribute>");

			sb.append("<name>" + attName + "</name>");

			sb.append("<value>" + attValue + "</value>");

			sb.append("</attribute>");
		}

		return sb.toString();
	}

	private String getJarFileVersions(String path)
	{
		StringBuffer sb = new StringBuffer();
		File f = new File(path);

		// Only the top level is listed; listFiles returns null when the directory is missing, and
		// the NullPointerException goes to getVersionXML's catch.
		File[] fa = f.listFiles();

		for (int i = 0; i < fa.length; i++)
		{
			sb.append("<entry>");

			try
			{
				File file = fa[i];

				// A subdirectory still produces an entry element, but an empty one.
				if (!file.isDirectory())
				{

					sb.append("<jar-file-name>" + file.getName() + "</jar-file-name>");

					// A file that is not a zip throws ZipException, an IOException, leaving an
					// entry that holds only the file name.
					JarFile jFile = new JarFile(file);

					sb.append( getJarAttributes(jFile));

					jFile.close();
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			sb.append("</entry>");
		}

		return sb.toString();
	}

	private long getJavaFreeMem()
	{
		Runtime rt = Runtime.getRuntime();
		long fm = rt.freeMemory();

		return fm;
	}

	private long getJavaTotalMem()
	{
		Runtime rt = Runtime.getRuntime();
		long tm = rt.totalMemory();

		return tm;
	}

	/**
	 * Container callbacks are empty because the bean has no instance fields.
	 */
	public void setSessionContext(SessionContext ctx)
	{
	}

	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}

	public void ejbCreate()
	{
	}

	public void ejbRemove()
	{
	}

	private static boolean isInsideDir(File dir, File target) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		// The trailing separator keeps a sibling such as ".../deploy2/a.jar" from matching
		// ".../deploy".
		if ( !dirPath.endsWith(File.separator) )
		{
			dirPath = dirPath + File.separator;
		}
		return target.getCanonicalPath().startsWith(dirPath);
	}

	private static boolean deleteDir(File dir)
	{
		// Deletes depth-first so each directory is empty before its own delete; the first failure
		// stops the walk and leaves the remaining files in place.
		if (dir.isDirectory())
		{
			String[] children = dir.list();

			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success)
				{
					return false;
				}
			}
		}
		return dir.delete(); // The directory is empty now and can be deleted
	}

	private static byte[] readJarFile(JarFile jarFile, String fileName) throws IOException
	{
		byte[] structureClassBytes;
		try
		{
			// The named entry is read fully into memory in 1 KB chunks; a missing entry gives a
			// null from getEntry, which getInputStream cannot open.
			InputStream inputStream = jarFile.getInputStream(jarFile.getEntry(fileName));

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];

			int length;

			while ( (length = inputStream.read(buffer) ) > 0)
			{
				byteArrayOutputStream.write(buffer, 0, length);
			}

			structureClassBytes = byteArrayOutputStream.toByteArray();

			return structureClassBytes;
		}
		catch (IOException ioe)
		{
			throw ioe;
		}
	}

	private String cleanPathSeparator(String path)
	{
		// Both slash styles are mapped to File.separator first, so the last pass sees doubled
		// separators whatever mix the input used.
		path = StringEx.replace(path, "/", File.separator);
		path = StringEx.replace(path, "\\", File.separator);
		path = StringEx.replace(path, File.separator + File.separator, File.separator);

		return path;
	}

}

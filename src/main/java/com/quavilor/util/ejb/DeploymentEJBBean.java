/*
 * Session bean that writes a caller's byte array to a named file inside the server's deploy
 * directory. deployArchive builds the target under that directory, checks it with isInsideDir
 * against canonical paths, then writes the bytes and closes the stream in finally. Failures are
 * printed and reported as false rather than thrown. The container callbacks are empty because the
 * bean keeps no instance state.
 */
package com.quavilor.util.ejb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class DeploymentEJBBean implements SessionBean
{

	/**
	 * Read once at class load; if the property is unset, string concatenation makes the directory
	 * "null/deploy/".
	 */
	private static final String SERVER_HOME_DIR = System.getProperty("jboss.server.home.dir");
	private static final String SERVER_DEPLOY_DIR = SERVER_HOME_DIR + "/deploy/";

	public DeploymentEJBBean()
	{
	}
	
	public void setSessionContext(SessionContext ctx)
	{
	}
	
	public boolean deployArchive( byte[] archive, String destinationName ) throws RemoteException
	{
		FileOutputStream fos = null;

		try
		{
			File deployDir = new File(SERVER_DEPLOY_DIR);
			File target = new File(deployDir, destinationName);
			// For example, "../conf/x.xml" resolves outside the deploy directory, so false is
			// returned before any file is created.
			if ( !isInsideDir(deployDir, target) )
			{
				return false;
			}

			// An existing file of the same name is truncated and overwritten.
			fos = new FileOutputStream(target);
			fos.write(archive, 0, archive.length);

			return true;
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				if( fos != null )
				{
					fos.close();
				}
			}
			catch(Exception e)
			{
			}
		}
	
	}	
	
	private static boolean isInsideDir(File dir, File target) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as ".../deploy2/a.ear" from passing the
		// prefix test for ".../deploy".
		if ( !dirPath.endsWith(File.separator) )
		{
			dirPath = dirPath + File.separator;
		}
		return target.getCanonicalPath().startsWith(dirPath);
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


}

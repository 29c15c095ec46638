/*
 * Reads ZIP archives through java.util.zip.ZipFile to list entries, return one entry's bytes, or
 * write entries under a destination directory. Disk extraction follows one path:
 * cleanPathSeparator turns both slash kinds into the platform separator, the entry name is
 * appended directly to the destination, checkInside refuses names whose canonical path leaves that
 * directory, and writeToDisk creates parent directories and stores the bytes from readZipFile.
 * Because no separator is inserted between destination and name, the destination must end with
 * one, or checkInside refuses every entry.
 */
package com.quavilor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utilities to list and extract the entries of a ZIP archive.
 */

public class ZipExtract
{
	// file separator (char)
	final static private char SEPARATOR =
		System.getProperty("file.separator").charAt(0);

	/////////////////////////////////////////////////////////////////////
	// Public
	/////////////////////////////////////////////////////////////////////

	static public ArrayList getZipEntries(String zipSourceName) throws IOException
	{
		// Holds the ZipEntry objects themselves, gathered before the archive is closed.
		ArrayList entries = new ArrayList();
		ZipFile zipFile = new ZipFile(zipSourceName);
		Enumeration enumeration = zipFile.entries();
		while (enumeration.hasMoreElements())
		{
			entries.add(enumeration.nextElement());
		}
		zipFile.close();
		return entries;
	}

	/**
	 * Extract all entries to a file system on disk
	 * 
	 * @exception IOException
	 */
	static public void extractAllToDisk(
		String zipSourceName,
		String destinationPath)
		throws IOException
	{
		destinationPath = cleanPathSeparator(destinationPath);

		// Keeps the current entry name across loop passes.
		String fileName = "";
		// The first entry that fails is reported once the others are extracted.
		IOException failed = null;
		try
		{
			ZipFile zipFile = new ZipFile(zipSourceName);
			Enumeration enumeration = zipFile.entries();
			while (enumeration.hasMoreElements())
			{
				// The per-entry try logs a failing entry, such as one outside the destination, and
				// the loop goes on to the next.
				try
				{
					ZipEntry ze = (ZipEntry) enumeration.nextElement();
					fileName = ze.getName();
					checkInside(destinationPath, fileName);

					// For "docs/" the File drops the trailing separator, so only the parent of
					// "dest/docs" is made here; the folder itself appears when writeToDisk creates
					// parents for a file inside it.
					if (ze.isDirectory())
					{
						File f =
							new File(
								new StringBuffer()
									.append(destinationPath)
									.append(fileName)
									.toString());
						String parent = f.getParent();
						if (parent != null)
						{
							File pfile = new File(parent);
							pfile.mkdirs();
						}
						continue;
					}
					
					// Read the file from the archive and write to disk
					byte[] data = readZipFile(zipFile, fileName);
					writeToDisk(
						data,
						new StringBuffer()
							.append(destinationPath)
							.append(fileName)
							.toString());
				}
				catch (IOException ioe)
				{
					Log.printStackTrace(ioe);
					if (failed == null)
						failed = ioe;
				}
			}
			// The archive is closed only after every entry has been tried, then the first saved
			// failure is thrown.
			zipFile.close();
			if (failed != null)
				throw failed;
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
			throw e;
		}
	}

	/**
	 * Returns file data from a file within ZIP as byte[]
	 * 
	 * @exception IOException
	 * @return byte[]
	 */
	static public byte[] extractSingleFile(String zipSourceName, String fileName)
		throws IOException
	{
		try
		{
			// Each call opens and closes its own ZipFile.
			ZipFile zipFile = new ZipFile(zipSourceName);
			byte[] data = readZipFile(zipFile, fileName);
			zipFile.close();
			return data;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Extract a single entry to a file system on disk
	 * 
	 * @exception IOException
	 */
	static public void extractSingleFileToDisk(
		String zipSourceName,
		String fileName,
		String destinationPath)
		throws IOException
	{
		// Normalizing first lets checkInside compare paths built with the platform separator.
		destinationPath = cleanPathSeparator(destinationPath);
		// The check runs before any directory is created, so a refused name leaves nothing on
		// disk.
		checkInside(destinationPath, fileName);
		File f =
			new File(
				new StringBuffer()
					.append(destinationPath)
					.append(fileName)
					.toString());

		String parent = f.getParent();
		if (parent != null)
		{
			File pfile = new File(parent);
			pfile.mkdirs();
		}

		// Reopens the archive by name rather than reusing an open ZipFile.
		byte[] data = extractSingleFile(zipSourceName, fileName);
		writeToDisk(
			data,
			new StringBuffer()
				.append(destinationPath)
				.append(fileName)
				.toString());
	}

	public static void main(String[] args)
	{
		try
		{
			System.setProperty("jboss.home", "d:/JBoss/JBoss244/jboss");

			String version = Version.getVersions();
			System.out.println(version);
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
	}

	/**
	 * Read the entire entry into a byte array.
	 * 
	 * @exception IOException
	 * @return byte[]
	 */
	static public byte[] readZipFile(ZipFile zipFile, String fileName)
		throws IOException
	{
		try
		{
			InputStream inputStream =
				zipFile.getInputStream(zipFile.getEntry(fileName));

			ByteArrayOutputStream byteArrayOutputStream =
				new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int length;

			// Copies in 1024-byte chunks until read returns -1 at the end of the entry.
			while ((length = inputStream.read(buffer)) > 0)
				byteArrayOutputStream.write(buffer, 0, length);

			return byteArrayOutputStream.toByteArray();
		}
		catch (IOException ioe)
		{
			Log.printStackTrace(ioe);
			throw ioe;
		}
	}

	/////////////////////////////////////////////////////////////////////
	// Non-Public
	/////////////////////////////////////////////////////////////////////

	static protected String cleanPathSeparator(String path)
	{
		// Example on Windows: "C:/tmp\out/" becomes "C:\tmp\out\".
		path = path.replace('\\', SEPARATOR);
		path = path.replace('/', SEPARATOR);
		return path;
	}

	/**
	 * Refuses an entry name that would be written outside the destination directory.
	 */
	static protected void checkInside(String destinationPath, String fileName) throws IOException
	{
		// Canonical paths resolve "..", and the appended separator keeps a sibling such as
		// "/tmp/out2" from matching "/tmp/out". With destination "/tmp/out/" and name "../etc/x",
		// the result "/tmp/etc/x" fails the prefix test and the IOException is thrown.
		String dir = new File(destinationPath).getCanonicalPath() + File.separator;
		if (!new File(destinationPath + fileName).getCanonicalPath().startsWith(dir))
			throw new IOException("Entry is outside the destination directory: " + fileName);
	}

	static protected void writeToDisk(byte[] data, String fileName) throws IOException
	{
		try
		{
			// Parents are created here as well, so extractAllToDisk file entries need no separate
			// mkdirs.
			File f = new File(fileName);
			String parent = f.getParent();
			if (parent != null)
			{
				File pfile = new File(parent);
				pfile.mkdirs();
			}

			// Write the data to file
			FileOutputStream fileOutputStream = new FileOutputStream(fileName);
			fileOutputStream.write(data);
			fileOutputStream.close();
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
			throw e;
		}
	}
}

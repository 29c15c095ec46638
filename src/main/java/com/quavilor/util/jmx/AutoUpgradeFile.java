package com.quavilor.util.jmx;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jboss.logging.Logger;

/**
 * 
 * Class for manipulating files. Reading and retrieving.
 * 
 */
public class AutoUpgradeFile {

  /** Class Logger */
  private static Logger log = Logger.getLogger("AutoUpgradeFile");
  /** Name of this class */
  private static String CLASS_NAME = "AutoUpgradeFile";

  /**
   * Copy a file from a given source to given target.
   * 
   * @param fromFile
   * @param toFile
   * @throws IOException
   */
  public static void copy(String fromFile, String toFile) throws IOException {
    FileInputStream fis = null;
    FileOutputStream fos = null;

    try {

      // Parent directories are created before the output is opened, so a missing target directory
      // does not make FileOutputStream fail.
      createDirs(toFile);

      fis = new FileInputStream(fromFile);
      fos = new FileOutputStream(toFile);
      copy(fis, fos);
    } catch (IOException io) {
      throw io;
    } finally {
      // Errors while closing are ignored so they never replace an exception from the copy itself.
      try {
        fis.close();
        fos.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Copy a file from an input stream to the given output stream.
   * 
   * @param in
   * @param out
   * @throws IOException
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      // The whole input is held in memory before any of it is written, so memory use grows with
      // file size.
      byte[] archive = read(in);
      out.write(archive, 0, archive.length);
      out.flush();
    } catch (IOException io) {
      throw io;
    }
  }

  /**
   * This method will create the directories needed for a given files path name. This is NOT the
   * file itself. Just the path to the file.
   * 
   * @param fileName
   */
  public static void createDirs(String fileName) {

    // create the path to the file if it does not exist
    File f = new File(fileName);
    // getParent is null for a bare name such as "a.txt", and then no directory is created. The
    // result of mkdirs is not checked.
    String parent = f.getParent();

    if (parent != null) {
      // create the directory if it does not exist
      File pfile = new File(parent);
      pfile.mkdirs();
    }

  }

  /**
   * Delete the given directory and all child files and sub-directories.
   * 
   * @param dir
   * @return true if the directory and all its contents were deleted
   */
  public static boolean deleteDir(File dir) {
    // Children are deleted depth-first because File.delete fails on a non-empty directory. The
    // first failure stops the walk and leaves the remaining entries in place.
    if (dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        boolean success = deleteDir(new File(dir, children[i]));

        if (!success)
          return false;
      }
    }

    return dir.delete();
  }

  /**
   * Delete a file using a fully qualified path & file name
   * 
   * @param fileName
   */
  public static void delete(String fileName) throws IOException {
    try {
      File f = new File(fileName);

      // A missing file or a failed delete is only logged as a warning, never thrown.
      if (f.exists() == true) {
        boolean success = f.delete();

        if (success == false) {
          log.warn("Could not delete '" + fileName + "'. File may be in use.");
        }
      } else {
        log.warn("Could not delete '" + fileName + "'. File does not exist.");
      }

    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Read a file into memory.
   * 
   * @param fileName
   * @return
   * @throws IOException
   */
  public static byte[] read(String fileName) throws IOException {
    FileInputStream fis = null;

    try {
      fis = new FileInputStream(fileName);
      return read(fis);
    } catch (IOException ioe) {
      throw ioe;
    } finally {
      try {
        fis.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Convert an input stream object into memory.
   * 
   * @param in
   * @return
   * @throws IOException
   */
  public static byte[] read(InputStream in) throws IOException {
    BufferedInputStream bis = new BufferedInputStream(in);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int length = 0;

    // read returns -1 at end of stream. The caller's stream is not closed here; the caller still
    // owns it.
    while ((length = bis.read(buffer)) > 0) {
      bos.write(buffer, 0, length);
    }

    bos.flush();

    try {
      bos.close();
    } catch (Exception e) {
      log.error("Error closing output stream: " + e.getMessage());
    }

    return bos.toByteArray();
  }

  /**
   * Write the contents of a byte array to a given file.
   * 
   * @param bytes
   * @param fileName
   * @throws IOException
   */
  public static void write(byte[] bytes, String fileName) throws IOException {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(fileName);
      fos.write(bytes);
    } catch (IOException ioe) {
      throw ioe;
    } finally {
      try {
        fos.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Retrieve an input stream to a given file.
   * 
   * @param buildFileName File name to create input stream to
   * @return If successful, input stream is returned if not, null is returned.
   */
  public static InputStream getFileInputStream(String buildFileName) {
    InputStream in = null;

    // Contents already in filesReadIn take precedence over the classpath resource. They are turned
    // back into bytes with the platform default charset.
    if (!AutoUpgradeUtil.filesReadIn.containsKey(buildFileName)) {
      // get input stream to script file
      in = Thread.currentThread().getContextClassLoader().getResourceAsStream(buildFileName);
    } else {
      // get file from the files already read in
      in = new ByteArrayInputStream(((String) AutoUpgradeUtil.filesReadIn.get(buildFileName))
          .getBytes());
    }

    if (in == null) {
      log.error("File '" + buildFileName + "' does not exist in sar");
      return null;
    }

    return in;
  }
}

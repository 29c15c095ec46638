package com.quavilor.util.jmx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jboss.logging.Logger;

/**
 * Static utilities to read, extract and create zip and jar archives.
 *
 */
public class AutoUpgradeZip {
    
    private static Logger log = null;
    private static String CLASS_NAME = "AutoUpgradeZip";
    
    /**
     * The first character of file.separator; cleanPathSeparator maps both slash forms to it.
     */
    private static final char SEPARATOR = System.getProperty("file.separator").charAt(0);   

    protected static String SERVER_TEMP_DIR = System.getProperty("jboss.server.temp.dir");
    
    // The static methods log too, so the logger can't wait for an instance.
    static {
        if (log == null) {
            log = Logger.getLogger(CLASS_NAME);
        }
    }
    
    /** 
     * This class can't be instantiated; it only offers static methods.  
     */
    private AutoUpgradeZip() {
        if (log == null) {
            log = Logger.getLogger(CLASS_NAME);
        }
    }
    
    /** Create a JAR given a directory of files. */
    public static void createJarFile(String destinationFile, String dirName, String baseDir) throws IOException {
        FileOutputStream fos = null;  
        JarOutputStream zos = null;

        try {  
            fos = new FileOutputStream(destinationFile);
            zos = new JarOutputStream(fos);  
            jarDir(zos, dirName, baseDir);  
        }  
        catch (Exception e) {  
            e.printStackTrace();
            throw e;
        }  
        finally {  
            if (zos != null) {  
                zos.flush();
                zos.close();  
            }  
            if (fos != null) {  
                fos.close();  
            }  
        }  
    }
    
    /**
     * This method creates a jar file given a specified directory.  It can
     * handle multiple levels of subdirectories.
     * 
     * @param jos A valid JarOutputStream reference.
     * @param dirName Directory to create jar file from.
     * @param baseDir The initial directory specified by createJarFile.  We use it
     *                to strip off path information from the named location.
     */
    public static void jarDir(JarOutputStream jos, String dirName, String baseDir) throws IOException {
        // Get a list of files and subdirectories for this directory.
        File dirObj = new File(dirName);
        // A missing path or a non-directory is only logged and adds no entries.
        if (dirObj.exists()) {
            if (dirObj.isDirectory()) {
                File[] fileList = dirObj.listFiles();
               
                // Use recursion here to handle any sub directories we may have.
                for (int i=0; i<fileList.length; i++) {
                    // Entries that are neither directories nor regular files are skipped.
                    if (fileList[i].isDirectory()) {
                        jarDir(jos, fileList[i].getPath(), baseDir );
                    }
                    else if (fileList[i].isFile()) {
                        jarFileEntry(jos, fileList[i].getPath(), baseDir);
                    }
                }
            }
            else {
                log.error(dirName + " is not a directory.");
            }
        }
        else {
            log.error("Directory " + dirName + " does not exist.");
        }
    }
   
    /**
     * This method takes a specific filePath and adds a fileEntry
     * to the JAR output stream.
     * 
     * @param jos The JarOutputStream where we're writing out all the files to the jar file.
     * @param filePath The File path of the File we want to add to the jar file.
     * @param baseDir The directory we start the jar process at.  This is used in the JarEntry()
     *                definition where we strip off the baseDir information so only the filename,
     *                plus all subdirectory information we have is saved.
     */
    public static void jarFileEntry(JarOutputStream jos, String filePath, String baseDir) throws IOException {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        byte[] buffer = new byte[4096];
        int bytes_read = 0;
    
        try {
            fis = new FileInputStream(filePath);
            bis = new BufferedInputStream(fis);
            
            // Strip off baseDir information from the directory name.
            filePath = filePath.substring(baseDir.length());
            JarEntry fileEntry = new JarEntry(filePath);             
            // With a null stream the file is opened, but no entry is written.
            if (jos != null) {
                jos.putNextEntry(fileEntry);
                while ((bytes_read = bis.read(buffer)) != -1) {
                    jos.write(buffer, 0, bytes_read);
                    jos.flush();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            // Close all our file input streams.
            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (bis != null) {
                    bis.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * This method updates entries of the specified Zip file.
     * 
     * @param zipFileName The name of the Zip file to update.
     * @param destinationFile The name of the jar file we want to write the updated changes to.
     * @param fileEntryNames HashMap of key=FileEntryNames and values = contents.
     */
    private void updateZipFileEntry(String zipFileName
                                  , String destinationFile
                                  , HashMap fileEntryNames) throws IOException {
        
        // File structure:
        //           <temp dir>/tmpsar/fileEntry1
        //           <temp dir>/tmpsar/fileEntry2
        //           <temp dir>/tmpsar/fileEntry3
        //           <temp dir>/tmpsar/... 
        String baseDir =  SERVER_TEMP_DIR + "/tmpsar/";
        File baseDirFileObj = new File(baseDir);
        // Files already present under tmpsar are packed into the new jar too, because the whole
        // directory is repacked.
        baseDirFileObj.mkdirs();
        
        // Open up Zip File and extract its entries below the base directory.
        try {
            ZipFile zipFile = new ZipFile(zipFileName);
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                if (entry.isDirectory()) {
                    // Assume directories are stored parents first then children.
                    try {
                        // Entries such as "../x" would resolve outside baseDir and are refused.
                        if (!isInsideDirectory(baseDir, entry.getName())) {
                            throw new IOException("Zip entry '" + entry.getName() + "' lies outside " + baseDir);
                        }
                        (new File(baseDir + entry.getName())).mkdir();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {       
                    InputStream is = null;
                    BufferedOutputStream bos = null;
                    try {
                        if (!isInsideDirectory(baseDir, entry.getName())) {
                            throw new IOException("Zip entry '" + entry.getName() + "' lies outside " + baseDir);
                        }
                        is = zipFile.getInputStream(entry);
                        // Write out the extracted entry to the base directory.
                        bos = new BufferedOutputStream(new FileOutputStream(baseDir + entry.getName()));
                        AutoUpgradeFile.copy(is, bos);                                
                    }
                    catch(IOException ioe) {
                        log.error(ioe.getMessage());
                    }
                    finally {
                        if (is != null) {
                            try {
                                is.close();
                            }
                            catch (Exception e) {
                                log.error(e.getMessage());
                            }
                        }
                        if (bos != null) {
                            try {
                                bos.close();
                            }
                            catch (Exception e) {
                                log.error(e.getMessage());
                            }
                        }
                    }
                }
            }
            zipFile.close();
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        // Loop thru our hashmap and write out the specified file entries.      
        Set set = fileEntryNames.keySet();
        Object[] keys = set.toArray();
        for (int i=0; i<keys.length; i++) {
            try {
                String fileName = (String)keys[i];
                byte[] bytes = ((String)fileEntryNames.get(fileName)).getBytes();        
                // Keys are entry names relative to baseDir; each one adds a new entry or replaces
                // an existing one.
                AutoUpgradeFile.write(bytes, baseDir + fileName);
            }
            catch (IOException ioe) {
                throw ioe;
            }
        }
        // Once that's done, create our jar file from the base directory, which
        // will have our new changes.       
        createJarFile(destinationFile, baseDir, baseDir);
        AutoUpgradeFile.deleteDir(baseDirFileObj);
    } 
     
    /**
     * Returns a specified zip file entry from the zip file.
     * @throws IOException
     */
    public static ZipEntry getZipFileEntry(String zipSourceName, String zipEntryName) throws IOException {
        ZipFile zipFile = new ZipFile(zipSourceName);
        return zipFile.getEntry(zipEntryName);
    }
    
    /**
     * Returns an arraylist of all the entries in the zip archive.
     */
    public static ArrayList getZipEntries(String zipSourceName) throws IOException {
        ArrayList entries = new ArrayList();
        ZipFile zipFile = new ZipFile(zipSourceName);
        Enumeration enumeration = zipFile.entries();
        while (enumeration.hasMoreElements()) {
            entries.add(enumeration.nextElement());
        }
        zipFile.close();
        return entries; 
    }
    
    /**
     * Extract entire zip file archive to disk.
     * 
     * @param zipSourceName Name of the zip archive file.
     * @param destinationPath Path to extract files to.
     */    
    public static void extractAllToDisk(String zipSourceName
                                      , String destinationPath) throws IOException {   
        
        // Entry names are appended by concatenation, so destinationPath must end with a separator.
        destinationPath = cleanPathSeparator(destinationPath);
        String fileName = "";
        try {
            ZipFile zipFile = new ZipFile(zipSourceName);
            extractAllToDisk(zipFile, destinationPath);
            zipFile.close();
        }
        catch (Exception e) {
            // Any failure is rethrown as an IOException carrying only the message.
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Extract all files in ZipFile to disk.
     * 
     * @param zipFile Zip file to extract files from.
     * @param destinationPath Path to extract files to.
     */    
    public static void extractAllToDisk(ZipFile zipFile
                                      , String destinationPath) throws IOException {   
        
        destinationPath = cleanPathSeparator(destinationPath);
        String fileName = "";
        // The first entry that fails is reported once the others are extracted.
        IOException failed = null;
        try { 
            Enumeration enumeration = zipFile.entries();   
            while (enumeration.hasMoreElements()) {
                try {
                    ZipEntry ze = (ZipEntry)enumeration.nextElement();

                    fileName = ze.getName();
                    // Checked before anything is written, so "../" entries never reach the disk.
                    if (!isInsideDirectory(destinationPath, fileName)) {
                        throw new IOException("Zip entry '" + fileName + "' lies outside " + destinationPath);
                    }
                    // Only the parent is created here, since "a/b/" resolves to parent "a".
                    // writeToDisk creates whatever directories a file needs.
                    if (ze.isDirectory()) {
                        File f = new File(destinationPath + fileName);
                        String parent = f.getParent();
                        if (parent != null) {
                            File pfile = new File(parent);
                            pfile.mkdirs();
                        }
                    }
                    else {
                        byte[] data = readZipFile(zipFile,fileName);
                        writeToDisk(data,destinationPath + fileName);
                    }
                }
                catch(IOException ioe) {
                   ioe.printStackTrace();
                   if (failed == null)
                       failed = ioe;
                }
            }
            // Closes the ZipFile it was given, so the caller cannot use it afterwards.
            zipFile.close();
            if (failed != null)
                throw failed;
        }
        catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    
    /**
     * Extract just one file from the zip file.
     */
    public static byte[] extractSingleFile(String zipSourceName
                            , String fileName) throws IOException {
        try {
            ZipFile zipFile = new ZipFile(zipSourceName);
            byte[] data = readZipFile(zipFile, fileName);
            zipFile.close();
            return data;
        }
        catch(IOException ioe) {
            throw ioe;
        }
    }
    
    /**
     * Extract just one file in the zip file to disk.
     */
    public static void extractSingleFileToDisk(String zipSourceName
                                             , String fileName
                                             , String destinationPath) throws IOException {
        // fileName serves both as the entry name and as the output path relative to
        // destinationPath.
        destinationPath = cleanPathSeparator(destinationPath);
        File f = new File(destinationPath + fileName);
        String parent = f.getParent();
        if (parent != null) {
            File pfile = new File(parent);
            pfile.mkdirs();
        }
        byte[] data = extractSingleFile(zipSourceName, fileName);
        writeToDisk(data, destinationPath + fileName); 
    }
    /**
     * Read all the bytes from a specified file in ZipFile.
     */   
    public static byte[] readZipFile(ZipFile zipFile, String fileName) throws IOException {
        try {
            InputStream inputStream = zipFile.getInputStream(zipFile.getEntry(fileName)); 
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException ioe) {
            throw ioe;
        }    
    }  
    
    /**
     * On Windows "a/b\\c" becomes "a\\b\\c"; on Unix every backslash becomes "/".
     */
    protected static String cleanPathSeparator(String path) {
        path = path.replace('\\', SEPARATOR);
        return path.replace('/', SEPARATOR);
    }
    
    /**
     * Canonical paths resolve ".." and links: with base "/tmp/x", entry "../y" becomes "/tmp/y"
     * and is rejected. The trailing separator stops "/tmp/xy" from matching "/tmp/x". An empty
     * base means the working directory.
     */
    private static boolean isInsideDirectory(String baseDir, String entryName) throws IOException {
        String base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalPath();
        String target = new File(baseDir + entryName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }
    
    /**
     * Creates parent directories as needed. Errors are printed and thrown.
     */
    protected static void writeToDisk(byte[] data, String fileName) throws IOException {
        try {
            File f = new File(fileName);
            String parent = f.getParent();
            if (parent != null) {
                File pfile = new File(parent);
                pfile.mkdirs();
            }
            FileOutputStream fileOutputStream =  new FileOutputStream(fileName);
            fileOutputStream.write(data);
            fileOutputStream.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
} // End of Class

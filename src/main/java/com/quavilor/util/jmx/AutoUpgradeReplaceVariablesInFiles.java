package com.quavilor.util.jmx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * <p><code>AutoUpgradeReplaceVariablesInFiles.java</code></p>.  This class extends
 * <code>ServiceMBeanSupport</code> and implements <code>AutoUpgradeReplaceVariablesInFilesMBean</code>.
 * This class is responsible for replacing variables in files that are packaged in the sar.
 * This class uses the <code>AutoUpgradeUtil</code> class and should be used properly within the
 * jboss-service.xml file.
 *
 * <p><b>Title:</b> AutoUpgradeReplaceVariablesInFiles</p>
 * <p><b>Description:</b></p>
 * <p>Provides functionality to a jboss management bean to provide automatic upgrade functionality.
 * This class is responsible for replacing variables in files</p>
 */

public class AutoUpgradeReplaceVariablesInFiles extends ServiceMBeanSupport implements AutoUpgradeReplaceVariablesInFilesMBean{

   /**
    * log is not declared here, so the inherited field is used, and it is only replaced when null.
    */
   protected String CLASS_NAME = "AutoUpgradeReplaceVariablesInFile";
   protected String replaceVariablesInFileList = "";
   protected String loadPropertiesFileList = "";


   public void setReplaceVariablesInFileList(String replaceVariablesInFileList){
      this.replaceVariablesInFileList = replaceVariablesInFileList;
   }

   public void setLoadPropertiesFileList(String loadPropertiesFileList){
      this.loadPropertiesFileList = loadPropertiesFileList;
   }

   /**
    * Automatically starts the replacevariables service.
    */
   public void startService(){

      if(log == null){
         log = Logger.getLogger(CLASS_NAME);
      }

      // Expands placeholders in the file list before replaceVariablesInFiles splits it.
      replaceAllConfigProperties();

      //call the method that does file replacements
      if(replaceVariablesInFiles()){
         log.info("Replacement in files successful");
      }else{
         log.error("Replacement in files failed!");
      }
   }

   /**
    *  Stops the replace variables service.
    */
   public void stopService(){

   }

    /**
    * Replaces all variables encompassed in '{' and '}' that have defined values.
    * Every property defined in system properties can be used to replace variables
    * in property files.  The can be used inside of property file  names. So
    * jboss.server.url={pathToServerUrl} can equal c:/opt/epix/jboss
    */
   protected void replaceAllConfigProperties(){
      Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(this.loadPropertiesFileList);

      if(allSystemProperties == null){
         return;
      }

      if(allSystemProperties.size() > 0){
         allSystemProperties.putAll(System.getProperties());

         //set any properties into the system
         System.setProperties(allSystemProperties);

         replaceVariablesInFileList = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, replaceVariablesInFileList);
      }
   }

   /**
    * This method is responsible for doing variable replacement in files.  Each
    * listed file is loaded from the sar, its variables are replaced with the
    * loaded property values, its directories are translated, and the result is
    * kept in memory in <code>AutoUpgradeUtil.filesReadIn</code>.
    */
   protected boolean replaceVariablesInFiles(){

      log.info("Replacing variables in files");

      Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);

      // A null result fails the run here, whereas replaceAllConfigProperties just returns.
      if(allSystemProperties == null){
         return false;
      }


      //split the files into single file names
      ArrayList fileNames = AutoUpgradeUtil.parseSingleFiles(replaceVariablesInFileList);

      // The loop stops at the first missing or unreadable file. Files already processed stay in
      // filesReadIn.
      for(int i = 0; i < fileNames.size(); i++){
         InputStream in = null;
         String file = (String)fileNames.get(i);
         try{
            log.info("Replacing variables in file '" + file + "'");

            //try to load filename into an input stream
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(file);

            if(in != null){
               //read the file into a string and replace its contents
               String contents = new String(AutoUpgradeFile.read(in));

               // The contents are decoded with the platform default charset.
               contents = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, contents);
               contents = AutoUpgradeUtil.translateDirectories(contents, false);

               //reading the file in to memory because the user may need to update
               //property values within it if quavilor directories are there
               AutoUpgradeUtil.filesReadIn.put(file, contents);

            }else{
               log.error("File '" + file + "' does not exist in the sar");
               return false;
            }

         }catch(IOException ioe){
            log.error("*********************************************************");
            log.error("Unable to replace variables in '" + file + "'");
            log.error("*********************************************************");

            ioe.printStackTrace();
            return false;
         }finally{
            try{
               in.close();
            }catch(Exception e){
               e.printStackTrace();
            }
         }
      }

      return true;

   }

}

package com.quavilor.util.jmx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * <p><code>AutoUpgradeReplaceValuesInFiles.java</code></p>.  This class extends
 * <code>ServiceMBeanSupport</code> and implements <code>AutoUpgradeReplaceValuesInFilesMBean</code>.
 * This class is responsible for replacing values in files.
 * R describes the value to replace between '{' and '}R'
 * and W describes the value to insert between 'W{' and '}W'.  The R#{}R describes
 * which instance of the value to replace.  This class uses the
 * <code>AutoUpgradeUtil</code> class and should be used properly within the
 * jboss-service.xml file.
 *
 * <p><b>Title:</b> AutoUpgradeReplaceValuesInFiles</p>
 * <p><b>Description:</b></p>
 * <p>Provides functionality to a jboss management bean to provide automatic upgrade functionality.
 * This class is responsible for replacing values in files</p>
 */

public class AutoUpgradeReplaceValuesInFiles extends ServiceMBeanSupport implements AutoUpgradeReplaceValuesInFilesMBean{

   /**
    * Stays null until startService runs, and replaceValuesInFile logs through it.
    */
   protected Logger log = null;
   protected String CLASS_NAME = "AutoUpgradeReplaceValuesInFiles";
   protected String replaceValueInFileList = "";
   protected String loadPropertiesFileList = "";


   public void setReplaceValueInFileList(String replaceValueInFileList){
      this.replaceValueInFileList = replaceValueInFileList;
   }

   public void setLoadPropertiesFileList(String loadPropertiesFileList){
      this.loadPropertiesFileList = loadPropertiesFileList;
   }

   public void startService(){

      if(log == null){
         log = Logger.getLogger(CLASS_NAME);
      }

      replaceAllConfigProperties();

      if(replaceValuesInFile()){
         log.info("Successfully replaced values in files");
      }else{
         log.error("Replacement of values in files failed!");
      }

   }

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
         // The list is expanded before replaceValuesInFile parses it.
         replaceValueInFileList = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, replaceValueInFileList);
      }


   }

   /**
    * Replaces all values described by R{value}R with the new values described
    * by W{value}W inside of the file.
    * R describes the value to replace between '{' and '}R'
    * and W describes the value to insert between 'W{' and '}W'.
    */
   protected boolean replaceValuesInFile(){
      // Each key is one replacement spec, and its value is the target file. HashMap order is
      // undefined, so the specs run in no fixed order.
      HashMap filesMap = AutoUpgradeUtil.parseFileList(replaceValueInFileList);
      Set keys = filesMap.keySet();
      Object[] keyArray = keys.toArray();
      String replacement = "";
      String inFile = "";

      for(int i = 0; i < keyArray.length; i++){
         replacement = (String)keyArray[i];
         inFile = (String)filesMap.get(replacement);
         //get the indexes for the delimiters
         int replaceStart = replacement.indexOf('R');
         int replaceBraceStart = replacement.indexOf('{');
         int replaceBraceEnd = replacement.indexOf("}R");
         int withStart = replacement.indexOf("W{");
         int withBraceEnd = replacement.indexOf("}W");

         //get the indexes for the replacement values
         int instance = 0;
         String replace = "";
         String with = "";

         //get the replacement instance of the string
         if(replaceBraceStart - replaceStart > 1){
            try{
               //if the replace instance is not between R and {, catch the exception
               //and log an appropriate error
               instance = Integer.parseInt(replacement.substring(replaceStart + 1, replaceBraceStart));
            }catch(Exception e){
               log.error("Replacement instance is invalid");
               return false;
            }
         }

         try{
            // If a marker is missing, the value stays "" and is still passed to
            // AutoUpgradeUtil.replace.
            if(replaceStart == -1 || replaceBraceStart == -1 || replaceBraceEnd == -1){
               ;
            }else{
               replace = replacement.substring(replaceBraceStart + 1, replaceBraceEnd);
            }

            if(withStart == -1 || withBraceEnd == -1){
               ;
            }else{
               with = replacement.substring(withStart + 2, withBraceEnd);
            }
         }catch(Exception e){
            log.error("Error doing replace in file " + inFile + ": " + e.getMessage());
            return false;
         }

         //read the infile into a string and replace the string
         String fileData = "";
         // The file is rewritten in place. Both decoding and encoding use the platform default
         // charset.
         try{
            fileData = new String(AutoUpgradeFile.read(inFile));
            fileData = AutoUpgradeUtil.replace(fileData, replace, with, instance);
            //write the new data to file
            AutoUpgradeFile.write(fileData.getBytes(), inFile);
         }catch(IOException e){
            log.error("Unable to do replacements in file '" + inFile + "': " + e.getMessage());
            // Returning here skips the remaining specs, but files already written keep their
            // changes.
            return false;
         }

      }
      return true;
   }

}

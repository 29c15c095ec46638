package com.quavilor.util.jmx;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * <p><code>AutoUpgradePropertyUpdate.java</code></p>.  This class extends
 * <code>ServiceMBeanSupport</code> and implements <code>AutoUpgradePropertyUpdateMBean</code>.
 * This class is responsible for modifying and adding properties in property files.  This
 * class uses the <code>AutoUpgradeUtil</code> class and should be used properly within the
 * jboss-service.xml file.
 *
 * <p><b>Title:</b> AutoUpgradePropertyUpdate</p>
 * <p><b>Description:</b></p>
 * <p>Provides functionality to a jboss management bean to provide automatic upgrade functionality.
 * This class is responsible for modifying and adding properties in property files. Directories
 * specified in property files will be translated to quavilor web directory structure</p>
 */

public class AutoUpgradePropertyUpdate extends ServiceMBeanSupport implements AutoUpgradePropertyUpdateMBean {

   /**
    * Stays null until startService runs, and propertiesUpdates logs through it, so startService
    * must run before the other methods.
    */
   protected Logger log = null;
   /**
    * Used as the logger name.
    */
   protected String CLASS_NAME = "AutoUpgradePropertyUpdate";
   /**
    * Each field starts as an empty string, and an empty step list means that step is skipped. The
    * fields must not be null, because propertiesUpdates calls equals on them.
    */
   protected String propertiesFile = "";
   protected String importProperties = "";
   protected String insertProperties = "";
   protected String updateProperties = "";
   protected String deleteProperties = "";
   /**
    * Files whose properties expand the {name} placeholders in the other fields before they are
    * used.
    */
   protected String loadPropertiesFileList = "";


   public void setPropertiesFile(String propertiesFile) {
      this.propertiesFile = propertiesFile;
   }

   public void setDeleteProperties(String deleteProperties) {
      this.deleteProperties = deleteProperties;
   }

   public void setImportProperties(String importProperties){
      this.importProperties = importProperties;
   }

   public void setInsertProperties(String insertProperties){
      this.insertProperties = insertProperties;
   }

   public void setUpdateProperties(String updateProperties){
      this.updateProperties = updateProperties;
   }

   public void setLoadPropertiesFileList(String loadPropertiesFileList){
      this.loadPropertiesFileList = loadPropertiesFileList;
   }

   /**
    * Automatically starts the custom properties update.
    */
   public void startService() {

      if(log == null){
         log = Logger.getLogger(CLASS_NAME);
      }

      // Must run before propertiesUpdates so the file names in the fields have their placeholders
      // expanded.
      replaceAllConfigProperties();

      // A failure is only logged. startService does not throw, so the service still counts as
      // started.
      if(propertiesUpdates()){
         log.info("Successfully updated property files");
      }else{
         log.error("Updates to property files failed!");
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
      // A null result returns without touching the fields. An empty set also leaves them
      // unchanged.
      Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(this.loadPropertiesFileList);

      if(allSystemProperties == null){
         return;
      }

      if(allSystemProperties.size() > 0){

         // Existing system properties overwrite same-named keys from the loaded files. For
         // example, a=1 in a file and a=2 in the JVM gives a=2. The merged set then replaces the
         // JVM system properties.
         allSystemProperties.putAll(System.getProperties());

         //set any properties into the system
         System.setProperties(allSystemProperties);

         // Expands the placeholders in the target name and in every step list before
         // propertiesUpdates reads them.
         propertiesFile = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, propertiesFile);
         importProperties = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, importProperties);
         insertProperties = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, insertProperties);
         updateProperties = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, updateProperties);
         deleteProperties = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, deleteProperties);
      }
   }

   /**
    * This is responsible for taking the updates, inserts, imports  and
    * deletes that need to be done property values in property files.
    * After these are complete, the properties will be updated in the 
    * java and system.  This method uses the <code>AutoUpgradeUtil</code>
    * class to parse file lists and perform property updates.
    */
   protected boolean propertiesUpdates(){

      //translate the directories in the target property file name
      String propFileName = AutoUpgradeUtil.translateDirectories(propertiesFile, true);
      //only process properties when the target file name is non empty
      if(propFileName != null && !propFileName.equals("")){
         log.info("Starting property updates.");

         Properties current = null;
         Properties insert = null;
         Properties update = null;
         Properties delete = null;
         Properties imported = null;

         InputStream in = null;

         // Becomes true as soon as any step list is non-empty, even if that step loads nothing, so
         // the target file is still rewritten.
         boolean changes = false;

         try{

            // If the target file cannot be loaded, the run stops before any step and the file is
            // left untouched.
            current = AutoUpgradeUtil.loadProperties(propFileName);

         }catch(IOException ioe){
            ioe.printStackTrace();
            return false;
         }


         //import properties step
         if(!importProperties.equals("")){
            changes = true;
            try{

               // A null result means the condition was not met. Import is then skipped, but
               // changes stays true.
               String tmpProperties = AutoUpgradeUtil.conditionalCheck(importProperties);
               if(tmpProperties != null){
                  imported = AutoUpgradeUtil.loadProperties(tmpProperties);
               }else{
                  log.info("Properties not imported because '" + importProperties + "' condition was not met");
               }

            }catch(Exception e){
               // Any exception in the import step ends the run, and nothing is saved.
               log.error(e.getMessage());
               return false;
            }
         }

          //insert properties step
          if(!insertProperties.equals("")){
            changes = true;
            try{
               try{
                  // A copy already processed by AutoUpgradeReplaceVariablesInFiles is preferred
                  // over the raw sar resource. That copy exists only if that service ran first and
                  // listed the same name string.
                  if(!AutoUpgradeUtil.filesReadIn.containsKey(insertProperties)){
                     in = Thread.currentThread().getContextClassLoader().getResourceAsStream(insertProperties);
                  }else{
                     in = new ByteArrayInputStream(((String)AutoUpgradeUtil.filesReadIn.get(insertProperties)).getBytes());
                  }

                  // A missing resource ends the run with false, and nothing is saved.
                  if(in == null){
                     log.error("File '" + insertProperties + "' does not exist in sar");
                     return false;
                  }

                  insert = AutoUpgradeUtil.loadProperties(in);
               }catch(IOException ioe){
                  ioe.printStackTrace();
                  return false;
               }
            }finally{
               try{
                  in.close();
               }catch(Exception e){
                  log.error("Unable to close properties file");
               }
            }
         }

          //update properties step
          if(!updateProperties.equals("")){
            changes = true;
            try{
               try{
                  // Same lookup as the insert step: the processed copy is used first, then the sar
                  // resource.
                  if(!AutoUpgradeUtil.filesReadIn.containsKey(updateProperties)){
                     in = Thread.currentThread().getContextClassLoader().getResourceAsStream(updateProperties);
                  }else{
                     in = new ByteArrayInputStream(((String)AutoUpgradeUtil.filesReadIn.get(updateProperties)).getBytes());
                  }

                  if(in == null){
                     log.error("File '" + updateProperties + "' does not exist in sar");
                     return false;
                  }

                  update = AutoUpgradeUtil.loadProperties(in);
               }catch(IOException ioe){
                  ioe.printStackTrace();
                  return false;
               }
            }finally{
               try{
                  in.close();
               }catch(Exception e){
                  log.error("Unable to close properties file");
               }
            }
         }

          //delete properties step
          if(!deleteProperties.equals("")){
            changes = true;
            try{
               try{
                  // Same lookup as the insert step. Only the keys of this file matter; its values
                  // are ignored.
                  if(!AutoUpgradeUtil.filesReadIn.containsKey(deleteProperties)){
                     in = Thread.currentThread().getContextClassLoader().getResourceAsStream(deleteProperties);
                  }else{
                     in = new ByteArrayInputStream(((String)AutoUpgradeUtil.filesReadIn.get(deleteProperties)).getBytes());
                  }

                  if(in == null){
                     log.error("File '" + deleteProperties + "' does not exist in sar");
                     return false;
                  }

                  delete = AutoUpgradeUtil.loadProperties(in);
               }catch(IOException ioe){
                  ioe.printStackTrace();
                  return false;
               }
            }finally{
               try{
                  in.close();
               }catch(Exception e){
                  log.error("Unable to close properties file");
               }
            }
         }

         // The file is written only when at least one step list was configured. Otherwise it stays
         // as is and the result is true.
         if(changes){
            //do the actual updates and return whether the save was successful
            current = updateCurrentProperties(current, imported, insert, update, delete);
            return AutoUpgradeUtil.saveProperties(current, propFileName);
         }


      }

      // An empty target name also counts as success.
      return true;

   }

   //do the properties updates in here
   protected Properties updateCurrentProperties(Properties current, Properties imported,
                                              Properties insert, Properties update, Properties delete){

      // Steps run in the order import, delete, update, insert, and each step changes both current
      // and the JVM system properties. Because delete runs first, a key listed in both delete and
      // update ends up removed. A key listed in both delete and insert is removed and then
      // re-added with the insert value.
      Enumeration enumeration = null;
      String key = null;
      String origKey = null;


      if(imported != null){
         enumeration = imported.propertyNames();

         while(enumeration.hasMoreElements()){
            key = (String)enumeration.nextElement();

            //copy the key for some checks and translations
            origKey = key;

            if(key.startsWith("epixtech.")){
               key = AutoUpgradeUtil.replace(key, "epixtech.", "quavilor.");
            }
            // Only one prefix rename can apply, because a renamed key already starts with
            // "quavilor.". For example, com.epixtech.a becomes quavilor.a.
            if(key.startsWith("com.epixtech.")){
               key = AutoUpgradeUtil.replace(key, "com.epixtech.", "quavilor.");
            }
            // Import only adds keys the target lacks, checked under the renamed key, so with
            // quavilor.home=/a present an imported epixtech.home=/b is not taken.
            if(!current.containsKey(key)){
               // The value is read with origKey, because the renamed key is not in imported.
               current.put(key, AutoUpgradeUtil.translateDirectories((String)imported.get(origKey), false));
               System.setProperty(key, AutoUpgradeUtil.translateDirectories((String)imported.get(origKey), false));
            }
         }
      }

      if(delete != null){
         enumeration = delete.propertyNames();

         while(enumeration.hasMoreElements()){
            key = (String)enumeration.nextElement();

            if(current.containsKey(key)){
               current.remove(key);
               // Deleted keys are set to "" in the system properties rather than cleared, so
               // System.getProperty returns "" afterwards.
               System.setProperty(key, "");
            }
         }
      }

      if(update != null){
         enumeration = update.propertyNames();

         while(enumeration.hasMoreElements()){
            key = (String)enumeration.nextElement();

            // Update only changes keys that are already present. Keys the target lacks are
            // ignored.
            if(current.containsKey(key)){
               current.put(key, AutoUpgradeUtil.translateDirectories((String)update.get(key), false));
               System.setProperty(key, AutoUpgradeUtil.translateDirectories((String)update.get(key), false));
            }
         }
      }

      if(insert != null){
         enumeration = insert.propertyNames();

         while(enumeration.hasMoreElements()){
            key = (String)enumeration.nextElement();

            // Insert only adds missing keys and never overwrites an existing value.
            if(!current.containsKey(key)){
               current.put(key, AutoUpgradeUtil.translateDirectories((String)insert.get(key), false));
               System.setProperty(key, AutoUpgradeUtil.translateDirectories((String)insert.get(key), false));
            }
         }
      }

      return current;

   }
}

package com.quavilor.util.jmx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.apache.tools.ant.Main;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * This class will invoke an Ant task.
 */
public class AutoUpgradeAnt extends ServiceMBeanSupport implements AutoUpgradeAntMBean {


    /**
     * Logger, created when the service starts.
     */
    protected Logger log = null;

    /**
     * Name used to identify the logger.
     */
    protected String CLASS_NAME = "AutoUpgradeCopyFiles";

    /**
     * Holds the contents of the properties files that will be loaded. Comma separated.
     */
    protected String loadPropertiesFileList = "";

    /**
     * The name of the ant (build.xml) file to execute.
     */
    protected String buildFile = "";

    /**
     * The basedirectory that the buildFile is expecting.
     */
    protected String baseDirectory = ".";

    /**
     * True when the build file already is baseDirectory/build.xml; it is then neither copied onto
     * itself, which would empty it, nor deleted by cleanup.
     */
    protected boolean buildFileInPlace = false;

    /**
     * The targets to execute.
     */
    protected String targets = "";

    /**
     * The copy is written under this name in baseDirectory. It overwrites any other file of that
     * name, and a successful run then deletes it.
     */
    public static final String DEFAULT_BUILD_FILENAME = "build.xml";
    

    /**
     * Set the buildFile
     * @param buildFile the string to set as the build file name.
     */
    public void setBuildFile(String buildFile) {
        this.buildFile = buildFile;
    }

    /**
     * Set the base directory
     * @param baseDirectory the string to set as the base directory.
     */
    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    /**
     * Set the targets
     * @param targets the string to set as the list of targets.
     */
    public void setTargets(String targets) {
        this.targets = targets;
    }

    /**
     * Set the loadPropertiesFileList
     * @param loadPropertiesFileList the string to set as the list of properties files to load.
     */
    public void setLoadPropertiesFileList(String loadPropertiesFileList) {
        this.loadPropertiesFileList = loadPropertiesFileList;
    }

    /**
     * Starts the M-Bean service.  This method runs the configured ant build file.
     */
    public void startService() {
        if (log == null) {
            log = Logger.getLogger(CLASS_NAME);
        }
        // Run the build.
        replaceAllConfigProperties();
        // A failed build is only logged, and the service start itself does not fail.
        if (runAnt()) {
            log.info("Successfully ran ant script");
        }
        else {
            log.error("Failed to run ant script");
        }
    }


    /**
     * Stops the M-Bean service. This is paired with the startService() for proper cleanup.
     * This implementation is just stubbed out.
     */
    public void stopService() {
        // Nothing to do here since we contain no data.
    }

    /**
     * Replaces the config properties found in the properties.
     */
    protected void replaceAllConfigProperties() {
        // File properties are overlaid with the current system properties, so an existing system
        // property wins over a file value with the same key. The merged set then replaces the
        // system properties for the whole JVM.
        Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);

        // If there are no properties just return.
        if (allSystemProperties == null) {
            // With no loaded properties, buildFile and targets are used exactly as configured.
            return;
        }

        // If the properties have something in it, replace the properties in the build file name and targets.
        if (allSystemProperties.size() > 0) {

            // Set the system properties to the ones we loaded.
            allSystemProperties.putAll(System.getProperties());
            System.setProperties(allSystemProperties);

            // Do it for the buildfile
            buildFile = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, buildFile);

            // Do it for the targets
            targets = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties, targets);
        }
    }


    /**
     * Executes the configured ant task.
     */
    protected boolean runAnt() {
        log.info("Starting ant process.");

        // Just return if the build file isn't set.
        if (buildFile.equals("")) {
            log.error("Build file name must be specified.");
            return false;
        }


        // Parse the targets to execute, if any.
        ArrayList targetArray = AutoUpgradeUtil.parseSingleFiles(targets);
        // Project.executeTargets takes a Vector, so the parsed list is wrapped in one.
        Vector vTargets = new Vector(targetArray);
        
        // Write the build file to the base directory.
        writeBuildFile();
        
        try {
            Project project = new Project();
            // This local File shadows the field. Ant is configured from the copy in baseDirectory,
            // not from the original path.
            File buildFile = new File(baseDirectory + "/" +DEFAULT_BUILD_FILENAME);
            // ant.file is set before configuration so the build script can refer to its own
            // location.
            project.setUserProperty("ant.file", buildFile.getAbsolutePath());
            project.setUserProperty("ant.version", Main.getAntVersion());
            project.setBaseDir(new File(baseDirectory));
            
            log.info("Initializing ant engine...");
            
            // Init the project and configure it.
            project.init();
            // init must run before configureProject so the standard tasks are defined while the
            // script is parsed.
            ProjectHelper.configureProject(project, buildFile);
            
            // If no targets, just use the default.
            if (vTargets.size() == 0) {
                // An empty target list runs the project's default target.
                vTargets.addElement(project.getDefaultTarget());
            }
            
            log.info("Running targets " + vTargets);
            
            // Run it.
            project.executeTargets(vTargets);
            
            // Cleanup runs only when every target succeeds. After a failure, the copied build.xml
            // stays in baseDirectory.
            cleanup();  // Just deletes the buildFile we wrote out
        }
        catch (Throwable t) {
            // Throwable is caught, so even Errors from Ant make the method return false instead of
            // propagating.
            t.printStackTrace();
            return false;
        }
        return true;
    }

    
    /** 
     * Copies the buildFile to baseDirectory/build.xml.
     */
    protected void writeBuildFile() {
        FileOutputStream fos = null;
        try {
            java.net.URL source = Thread.currentThread().getContextClassLoader().getResource(buildFile);
            buildFileInPlace = source != null && "file".equals(source.getProtocol()) && new File(source.toURI())
                .getCanonicalFile().equals(new File(baseDirectory + "/" + DEFAULT_BUILD_FILENAME).getCanonicalFile());
            if (buildFileInPlace) {
                return;
            }
            log.info("Saving build file to " + baseDirectory + "/" + DEFAULT_BUILD_FILENAME);
            fos = new FileOutputStream(baseDirectory + "/" + DEFAULT_BUILD_FILENAME);
            
            // Any failure to open or copy the source is printed and ignored.
            AutoUpgradeFile.copy(AutoUpgradeFile.getFileInputStream(buildFile), fos);
        }
        catch (Exception e) { 
            e.printStackTrace();
        }
        finally {
            // Errors while closing the output are ignored.
            try {
                if (fos != null) {
                    fos.close();
                }
            }
            catch (Exception ignore) {
            }
        }
    }
    
    /**
     * Deletes the build file used in the ant process.
     */
    private void cleanup() {
        if (buildFileInPlace) {
            return;
        }
        log.info("Cleaning up...");
        try {
            AutoUpgradeFile.delete(baseDirectory+"/"+DEFAULT_BUILD_FILENAME);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
}

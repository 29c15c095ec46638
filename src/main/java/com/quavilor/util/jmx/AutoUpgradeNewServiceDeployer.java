package com.quavilor.util.jmx;

import java.util.ArrayList;
import java.util.Properties;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.jboss.logging.Logger;
import org.jboss.system.ServiceMBeanSupport;

/**
 * Provides the ability to deploy new services. The names of the services that need to be
 * deployed are read from the configuration and each of them is deployed through the JBoss main
 * deployer. <br>
 * <br>
 * jmx->jboss.j2ee:name=NewServiceDeployer,service=AutoUpgrade
 */
public class AutoUpgradeNewServiceDeployer extends ServiceMBeanSupport implements
    AutoUpgradeNewServiceDeployerMBean {

  /** Class Logger */
  protected Logger log = null;
  /** Name of this class */
  protected String CLASS_NAME = "AutoUpgradeNewServiceDeployer";
  /** Name of the main JBoss deployer to use */
  protected String mainDeployerServiceName = null;
  /** List of simple SAR names that need to be deployed */
  protected String servicesToDeploy = null;
  /** List of .properties files to use for property substitutions */
  protected String loadPropertiesFileList = "";

  public AutoUpgradeNewServiceDeployer() {
  }

  public void setMainDeployerServiceName(String mainDeployerServiceName) {
    this.mainDeployerServiceName = mainDeployerServiceName;
  }

  public void setServicesToDeploy(String servicesToDeploy) {
    this.servicesToDeploy = servicesToDeploy;
  }

  public void setLoadPropertiesFileList(String loadPropertiesFileList) {
    this.loadPropertiesFileList = loadPropertiesFileList;
  }

  /**
   * Called by the server to start this instance
   */
  public void startService() {
    if (log == null)
      log = Logger.getLogger(CLASS_NAME);

    replaceAllConfigProperties();

    ObjectName serviceController = null;

    try {
      // A null or empty name falls back to the default main deployer object name.
      if ((mainDeployerServiceName != null) && !(mainDeployerServiceName.equals(""))) {
        serviceController = new ObjectName(mainDeployerServiceName);
      } else {
        serviceController = new ObjectName("jboss.system:service=MainDeployer");
      }
    } catch (MalformedObjectNameException mone) {
      // On a malformed name, serviceController stays null and deployServices is still called with
      // it.
      log.error(mone.getMessage());
    }

    if (this.deployServices(serviceController))
      log.info("Successfully deployed new services");
    else
      log.error("Deployment of new services failed!");
  }

  /** Called by the server to stop this instance */
  public void stopService() {
  }

  /**
   * Replace the given properties in the String
   */
  protected void replaceAllConfigProperties() {

    // replace all the properties in all the file lists
    Properties allSystemProperties = AutoUpgradeUtil.loadPropertiesFiles(loadPropertiesFileList);
    if (allSystemProperties == null)
      return;

    if (allSystemProperties.size() > 0) {
      allSystemProperties.putAll(System.getProperties());
      // Existing system properties overwrite same-named file keys. The merged set becomes the
      // system properties.
      System.setProperties(allSystemProperties);

      servicesToDeploy = AutoUpgradeUtil.replacePropertiesInString(allSystemProperties,
          servicesToDeploy);
    }
  }

  /**
   * Called through the startService method to deploy new JBoss services identified by the
   * "servicesToDeploy" variable.
   * 
   * @param mainDeployer
   */
  private boolean deployServices(ObjectName mainDeployer) {
    // Each entry is passed unchanged to the deployer's deploy operation.
    ArrayList files = AutoUpgradeUtil.parseSingleFiles(servicesToDeploy);

    boolean deployed = true;
    for (int i = 0; i < files.size(); i++) {
      String fileName = "";

      try {
        fileName = (String) files.get(i);
        log.info("Deploying: '" + fileName + "'");
        // The signature array names the single String parameter of deploy.
        this.server.invoke(mainDeployer, "deploy", new Object[]{fileName}, new String[]{
          String.class.getName()});
      } catch (InstanceNotFoundException infe) {
        // A failed deploy is logged and the loop moves on, so one bad entry does not stop the
        // others.
        log.warn("Unable to deploy '" + fileName + "'. Instance not found: " + infe.getMessage());
        deployed = false;
      } catch (MBeanException mbe) {
        log.warn("Unable to deploy '" + fileName + "'. Error: " + mbe.getMessage());
        deployed = false;
      } catch (Exception e) {
        log.warn("Unable to deploy '" + fileName + "'. Error: " + e.getMessage());
        deployed = false;
      }
    }

    // Failed deploys appear as warnings, and the result is false if any failed.
    return deployed;
  }

}

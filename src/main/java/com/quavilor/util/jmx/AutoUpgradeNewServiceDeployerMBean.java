package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * Provides the ability to deploy new services. The names of the services that need to be
 * deployed are read from the configuration and each of them is deployed through the JBoss main
 * deployer. <br>
 * <br>
 * jmx->jboss.j2ee:name=NewServiceDeployer,service=AutoUpgrade
 * 
 */
public interface AutoUpgradeNewServiceDeployerMBean extends ServiceMBean {
  /**
   * jmx attribute setter. Name of the JBoss main deployer object.
   * 
   * @param mainDeployerServiceName
   */
  public void setMainDeployerServiceName(String mainDeployerServiceName);

  /**
   * jmx attribute setter. Name of the SAR file(s) that need to be deployed.
   * 
   * @param servicesToDeploy
   */
  public void setServicesToDeploy(String servicesToDeploy);

  /**
   * List of .properties files whose values are substituted into the list of services to deploy.
   */
  public void setLoadPropertiesFileList(String loadPropertiesFileList);

}

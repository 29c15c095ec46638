package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * This interface defines an EJB M-Bean service.
 */
public interface AutoUpgradeAntMBean extends ServiceMBean {


     /**
     * Set the buildFile
     * @param buildFile A string that contains the name of the buildFile to set.
     */
    void setBuildFile(String buildFile);
    
    
    /**
     * Set the baseDirectory
     * @param baseDirectory A string that contains the baseDirectory to set.
     */
    void setBaseDirectory(String baseDirectory);
    
    
    /**
     * Set the targets
     * @param targets A string that contains a comma separated list of targets.
     */
    void setTargets(String targets);
    
    
    /**
     * Set the loadPropertiesFileList
     * @param loadPropertiesFileList A string that contains a comma separated list of files to load.
     */
    void setLoadPropertiesFileList(String loadPropertiesFileList);
}

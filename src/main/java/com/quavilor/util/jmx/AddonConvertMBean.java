package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * This interface defines a simple EJB M-Bean service.
 */
public interface AddonConvertMBean extends ServiceMBean {
    /**
     * Set the datapool name of the admin database that we will update.
     * @param adminDatabasePoolName       The data pool name to be used for this instance
     */
    void setAdminDatabasePoolName(String adminDatabasePoolName); 
}

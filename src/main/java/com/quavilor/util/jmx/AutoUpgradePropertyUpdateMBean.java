package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * <p><code>AutoUpgradePropertyUpdateMBean.java</code></p>. This interface is used with
 * <code>AutoUpgradePropertyUpdate</code>
 * to define the standard jmx properties, methods and attributes.  See the
 * <code>AutoUpgradePropertyUpdate</code>
 * class for documentation on the methods (the same methods are in this class).
 *
 * <p><b>Title:</b> AutoUpgradePropertyUpdateMBean</p>
 * <p><b>Description:</b></p>
 * <p>Provides functionality to a jboss management bean to provide automatic upgrade functionality. See the
 * <code>AutoUpgradePropertyUpdate</code> class for documentation.</p>
 */

public interface AutoUpgradePropertyUpdateMBean extends ServiceMBean{
   /**
    * These are write-only JMX attributes, set from jboss-service.xml. Each one sets the same-named
    * field in AutoUpgradePropertyUpdate, and none can be read back.
    */
   public void setPropertiesFile(String fileList);
   public void setDeleteProperties(String deleteProperties);
   public void setImportProperties(String importProperties);
   public void setInsertProperties(String insertProperties);
   public void setUpdateProperties(String updateProperties);
   public void setLoadPropertiesFileList(String loadPropertiesFileList);
}

package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * <p><code>AutoUpgradeReplaceValuesInFilesMBean.java</code></p>. This interface is used with
 * <code>AutoUpgradeReplaceValuesInFiles</code>
 * to define the standard jmx properties, methods and attributes.  See the
 * <code>AutoUpgradeReplaceValuesInFiles</code>
 * class for documentation on the methods (the same methods are in this class).
 *
 * <p><b>Title:</b> AutoUpgradeReplaceValuesInFilesMBean</p>
 * <p><b>Description:</b></p>
 * <p>Provides functionality to a jboss management bean to provide automatic upgrade functionality.
 * This class is responsible for replacing values in files.</p>
 */

public interface AutoUpgradeReplaceValuesInFilesMBean extends ServiceMBean{
   /**
    * These are write-only JMX attributes, set from jboss-service.xml. The file list is expanded
    * with the loaded properties before it is parsed.
    */
   public void setReplaceValueInFileList(String replaceValueInFileList);
   public void setLoadPropertiesFileList(String loadPropertiesFileList);
}

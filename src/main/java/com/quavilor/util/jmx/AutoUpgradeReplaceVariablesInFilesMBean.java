package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

/**
 * <p><code>AutoUpgradeReplaceVariablesInFilesMBean.java</code></p>. This interface is used with
 * <code>AutoUpgradeReplaceVariablesInFiles</code>
 * to define the standard jmx properties, methods and attributes.  See the
 * <code>AutoUpgradeReplaceVariablesInFiles</code>
 * class for documentation on the methods (the same methods are in this class).
 *
 * <p><b>Title:</b> AutoUpgradeReplaceVariablesInFilesMBean</p>
 * <p><b>Description:</b></p>
 * <p>Provides functionality to a jboss management bean to provide automatic upgrade functionality.
 * This class is responsible for replacing variables in files.</p>
 */

public interface AutoUpgradeReplaceVariablesInFilesMBean extends ServiceMBean{
   /**
    * These are write-only JMX attributes, set from jboss-service.xml. The file list names sar
    * resources whose processed text is kept in memory.
    */
   public void setReplaceVariablesInFileList(String replaceVariablesInFileList);
   public void setLoadPropertiesFileList(String loadPropertiesFileList);
}

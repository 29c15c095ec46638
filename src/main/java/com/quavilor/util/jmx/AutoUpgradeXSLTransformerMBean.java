/*
 * Declares the two settable attributes of AutoUpgradeXSLTransformer: the conversion list and the
 * properties file list.
 */
package com.quavilor.util.jmx;

import org.jboss.system.ServiceMBean;

public interface AutoUpgradeXSLTransformerMBean extends ServiceMBean {
      
    public void setXMLConversion(String xmlConversion);
   
    public void setLoadPropertiesFileList(String loadPropertiesFileList);

}

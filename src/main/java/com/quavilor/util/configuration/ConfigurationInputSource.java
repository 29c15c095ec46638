package com.quavilor.util.configuration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ConfigurationInputSource
{

  private String inSource;
  
  public ConfigurationInputSource(String inSource)
  {
    this.inSource = inSource;
  }

  public InputStream getInputStream() throws ConfigurationException
  {
    InputStream is = null;

    if ( inSource.startsWith("file:///") )
    {
      try
      {
        is = new FileInputStream(inSource.substring(8));
      }
      catch (FileNotFoundException e)
      {
        throw new ConfigurationException("The input source: '" + inSource + "' does not point to a valid file..");
      }
    }
    else
    {
      throw new ConfigurationException("Invalid inputSource encoding.  Type not recognized: " + inSource);
    }
    
    return(is);
  }
}

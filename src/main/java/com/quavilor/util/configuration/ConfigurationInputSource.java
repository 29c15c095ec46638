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

  /**
   * The returned stream is a new FileInputStream, and the caller must close it.
   */
  public InputStream getInputStream() throws ConfigurationException
  {
    InputStream is = null;

    if ( inSource.startsWith("file:///") )
    {
      try
      {
        // file:///c:/x is the Windows path c:/x; file:///etc/x keeps its leading "/"
        is = new FileInputStream(inSource.substring(inSource.startsWith(":", 9) ? 8 : 7));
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

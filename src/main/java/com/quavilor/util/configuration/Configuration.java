package com.quavilor.util.configuration;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Configuration
{
	private static Hashtable propertiesCache = new Hashtable();
	private static Hashtable xmlCache = new Hashtable();

	public static final String CONFIGURATION_SOURCE = "configurationSource";

	/**
	 * Built on the first XML request and then reused for every later parse.
	 */
	private static DocumentBuilder docBuilder;

	/**
	 * Stays null until getValue has fully loaded the root source.
	 */
	private static Properties rootConfiguration;

	public static Properties getProperties(String inSource) throws ConfigurationException
	{
		// A cache hit returns the same Properties object to every caller, so changes made by one
		// caller are seen by later ones.
		Properties requestProperties = (Properties) propertiesCache.get(inSource);

		if ( requestProperties == null )
		{
			requestProperties = new Properties();

			try
			{
				ConfigurationInputSource configSource = new ConfigurationInputSource(inSource);
				// A ConfigurationException from getInputStream (unknown prefix or missing file)
				// passes through unchanged; only an IOException while reading is re-wrapped below.
				requestProperties.load(configSource.getInputStream());
				propertiesCache.put(inSource, requestProperties);
			}
			catch (IOException e)
			{
				throw new ConfigurationException("The ConfigurationInputSource: " + inSource + " is not a valid configuration file");
			}
		}

		return (requestProperties);
	}

	public static String getValue(String key) throws ConfigurationException
	{
		if ( rootConfiguration == null )
		{
			String rootSource = System.getProperty(CONFIGURATION_SOURCE);
			
			if( rootSource == null )
			{
				throw new ConfigurationException("No System property by the name: '" + CONFIGURATION_SOURCE + "' was found. " +
						"Be sure to start the VM with -D=" + CONFIGURATION_SOURCE + "=<inputSource> This may be, " +
						"because your system is not configured properly");
			}
			
			// Loaded aside and kept only once complete, so a failed load is tried again.
			Properties loaded = new Properties();
			
			try
			{
				ConfigurationInputSource inSource = new ConfigurationInputSource(rootSource);
				loaded.load(inSource.getInputStream());
				rootConfiguration = loaded;
			}
			catch (IOException e)
			{
				throw new ConfigurationException("The ConfigurationInputSource: " + rootSource + " is not a valid configuration file");
			}
		}
	
		// Returns null when the key is absent from the root file.
		return( rootConfiguration.getProperty(key) );
	}	
	
	public static Document getXMLDocument(String inSource) throws ConfigurationException
	{
		// Cached Documents are shared, so a caller that edits the tree changes it for later
		// callers too.
		Document requestDocument = (Document)xmlCache.get(inSource);

		if ( requestDocument == null )
		{
			try
			{
				if ( docBuilder == null )
				{
					// The features are set before the builder exists; a factory that does not
					// support them throws ParserConfigurationException, which is handled in the
					// last catch.
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					// do not resolve external entities
					docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					docBuilder = docBuilderFactory.newDocumentBuilder();
				}

				ConfigurationInputSource configSource = new ConfigurationInputSource(inSource);
				requestDocument = docBuilder.parse(configSource.getInputStream());
				xmlCache.put(inSource, requestDocument);
			}
			catch (IOException e)
			{
				throw new ConfigurationException("The ConfigurationInputSource: " + inSource + " is not a valid ConfigurationInputSource");
			}
			catch (SAXException e)
			{
				throw new ConfigurationException("The ConfigurationInputSource: " + inSource + " is not a valid XML file");
			}
			catch (ParserConfigurationException e)
			{
				throw new ConfigurationException(e.getMessage());
			}
		}

		return (requestDocument);
	}
}

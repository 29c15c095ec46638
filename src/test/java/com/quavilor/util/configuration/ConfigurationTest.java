package com.quavilor.util.configuration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Document;

public class ConfigurationTest
{
	@Test
	public void readsPropertiesAndXmlFromOneSource() throws Exception
	{
		new File( "target/config-test" ).mkdirs();
		// Read as properties, this line splits at = into the key <root>a and a value starting with
		// 1.
		Files.write( new File( "target/config-test/both.xml" ).toPath(), "<root>a=1</root>".getBytes() );
		Files.write( new File( "target/config-test/app.properties" ).toPath(), "name=value\n".getBytes() );
		// file:// and an absolute path
		String dir = "file://" + new File( "target/config-test" ).getAbsolutePath();
		assertEquals( "value", Configuration.getProperties( dir + "/app.properties" ).getProperty( "name" ) );
		String both = dir + "/both.xml";
		assertEquals( "1", Configuration.getProperties( both ).getProperty( "<root>a" ).substring( 0, 1 ) );
		Document doc = Configuration.getXMLDocument( both );
		assertEquals( "root", doc.getDocumentElement().getNodeName() );
		assertSame( doc, Configuration.getXMLDocument( both ) );
		try
		{
			Configuration.getProperties( "http://example/none" );
			fail( "only file:/// sources are read" );
		}
		catch( ConfigurationException expected )
		{
		}

		// a root source that fails to load is tried again on the next call
		File root = new File( "target/config-test/root.properties" );
		root.delete();
		// The root source points at the file deleted just above, so the first lookup fails;
		// writing the file then lets the next lookup succeed.
		System.setProperty( Configuration.CONFIGURATION_SOURCE, dir + "/root.properties" );
		try
		{
			Configuration.getValue( "k" );
			fail( "the missing root source must be reported" );
		}
		catch( ConfigurationException expected )
		{
		}
		Files.write( root.toPath(), "k=v\n".getBytes() );
		assertEquals( "v", Configuration.getValue( "k" ) );
	}
}

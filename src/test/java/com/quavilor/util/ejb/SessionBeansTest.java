/*
 * Exercises the session beans through their JNDI homes and checks the static helpers that share
 * their data. start seeds the localised string table and resolves the deploy directory under the
 * server home; the version tests write archives there or fill admin tables before calling the
 * beans. Other tests cover archive deployment into deploy, product key checks, ~key~ message
 * expansion in alerts and exceptions, and the XSL transformer cache reached through its local
 * home.
 */
package com.quavilor.util.ejb;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quavilor.StandIn;
import com.quavilor.util.IpacAlert;
import com.quavilor.util.IpacException;
import com.quavilor.util.StringEx;
import com.quavilor.util.TransformerCache;
import com.quavilor.util.TransformerCacheLocalHome;
import com.quavilor.util.Version;

public class SessionBeansTest
{
	/**
	 * Deploy directory under the server home, set once in start.
	 */
	private static File deploy;

	@BeforeClass
	public static void start() throws Exception
	{
		// Seeds one key in eng and FRE plus a key a, which the message expansion tests use.
		StandIn.admin( "delete from ipac_string",
			"insert into ipac_string values ('test/string.Success', 'eng', 'Success!')",
			"insert into ipac_string values ('test/string.Success', 'FRE', 'Reussi')",
			"insert into ipac_string values ('a', 'eng', 'A-text')" );
		deploy = new File( System.getProperty( "jboss.server.home.dir" ), "deploy" );
	}

	private static Object home( String name, Class<?> type ) throws Exception
	{
		// Remote homes from JNDI are narrowed before being cast to the home interface.
		return PortableRemoteObject.narrow( new InitialContext().lookup( name ), type );
	}

	private static VersionEJB version() throws Exception
	{
		return ( (VersionEJBHome)home( "VersionEJB", VersionEJBHome.class ) ).create();
	}

	/**
	 * Builds an in-memory jar with title and version in its manifest and one entry holding nested;
	 * passing another jar as nested gives an archive inside an archive.
	 */
	private static byte[] jar( String title, String version, String nestedName, byte[] nested ) throws Exception
	{
		Manifest mf = new Manifest();
		mf.getMainAttributes().put( Attributes.Name.MANIFEST_VERSION, "1.0" );
		mf.getMainAttributes().put( Attributes.Name.IMPLEMENTATION_TITLE, title );
		mf.getMainAttributes().put( Attributes.Name.IMPLEMENTATION_VERSION, version );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( JarOutputStream out = new JarOutputStream( bytes, mf ) )
		{
			out.putNextEntry( new ZipEntry( nestedName ) );
			out.write( nested );
		}
		return bytes.toByteArray();
	}

	@Test
	public void versionsOfDeployedArchive() throws Exception
	{
		// An outer archive at version 7.3 holding inner.jar at version 2.1, written into deploy so
		// getVersionXML can be given its file name.
		byte[] ear = jar( "Quavilor Suite", "7.3", "inner.jar", jar( "Quavilor Inner", "2.1", "x.txt", new byte[1] ) );
		try( FileOutputStream out = new FileOutputStream( new File( deploy, "quavilor.ear" ) ) )
		{
			out.write( ear );
		}
		String xml = version().getVersionXML( "quavilor.ear" );
		assertTrue( xml, xml.contains( "Quavilor Suite" ) && xml.contains( "7.3" ) );
		assertTrue( xml, xml.contains( "Quavilor Inner" ) && xml.contains( "2.1" ) );
		// A name climbing out of deploy with .. gives no parent-archive element.
		assertFalse( version().getVersionXML( "../../../../pom.xml" ).contains( "<parent-archive>" ) );

		// After the read, the static version map holds both titles with their versions.
		assertEquals( "7.3", Version.getVersionMap().get( "Quavilor Suite" ) );
		assertEquals( "2.1", Version.getVersionMap().get( "Quavilor Inner" ) );
		assertTrue( Version.getVersions().contains( "<title>Quavilor Inner</title><version>2.1</version>" ) );
	}

	@Test
	public void systemPropertiesAndDatabases() throws Exception
	{
		String props = version().getSystemPropertiesXML();
		assertTrue( props, props.contains( System.getProperty( "jboss.server.home.dir" ) ) );
		assertTrue( props.contains( "<free-memory>" ) );

		// Chains group grp to pool 1, source 10 and its maindb hz, whose mapped name ends the
		// database URL asserted below.
		StandIn.admin( "delete from DBUPDATE", "insert into DBUPDATE values ('update-7.3.sql', 1)",
			"delete from ipac_global", "insert into ipac_global values ('grp')",
			"delete from search_datapool", "insert into search_datapool values ('grp', 1, 1, 1)",
			"delete from datapool_source", "insert into datapool_source values (1, 10)",
			"delete from source", "insert into source values (10, '<source><maindb>hz</maindb></source>', 0)",
			"delete from source_horizon", "insert into source_horizon values ('hz', 'horizon')" );
		String admin = version().getAdminDatabaseXML();
		assertTrue( admin, admin.contains( "<name>update-7.3.sql</name><applied>1</applied>" ) );
		assertTrue( admin.contains( "jdbc:h2:mem:admin" ) );
		String horizon = version().getHorizonDatabaseXML();
		assertTrue( horizon, horizon.contains( "<url>jdbc:h2:mem:horizon" ) );
		// The remote call and the static Version method return identical text.
		assertEquals( horizon, Version.getHorizonDatabaseXML() );

		// With group none no pool row matches, and the server error reaches the client as a
		// RemoteException that keeps its message.
		StandIn.admin( "delete from ipac_global", "insert into ipac_global values ('none')" );
		try
		{
			version().getHorizonDatabaseXML();
			fail( "a group without a default pool has no Horizon database" );
		}
		catch( RemoteException expected )
		{
			assertTrue( expected.getMessage().contains( "Default data pool not found" ) );
		}
	}

	@Test
	public void deploymentWritesIntoDeployOnly() throws Exception
	{
		DeploymentEJB bean = ( (DeploymentEJBHome)home( "DeploymentEJB", DeploymentEJBHome.class ) ).create();
		assertTrue( bean.deployArchive( "abc".getBytes(), "new.jar" ) );
		assertEquals( "abc", new String( Files.readAllBytes( new File( deploy, "new.jar" ).toPath() ) ) );
		// A name with .. is refused with false, and nothing appears in the parent of deploy.
		assertFalse( bean.deployArchive( "abc".getBytes(), "../escaped.jar" ) );
		assertFalse( new File( deploy.getParentFile(), "escaped.jar" ).exists() );
	}

	@Test
	public void productAuthorizationStaysInForce() throws Exception
	{
		ProductAuthorizationEJB bean = ( (ProductAuthorizationEJBHome)home( "ProductAuthorizationEJB",
			ProductAuthorizationEJBHome.class ) ).create();
		// A well-formed key that is not authorized gives false; a malformed key raises an error
		// instead.
		assertFalse( bean.isAuthorized( "Horizon", "44444444-44444444-44444444-44444444" ) );
		try
		{
			bean.isAuthorized( "Horizon", "not a key" );
			fail( "a malformed key is an error" );
		}
		catch( RemoteException expected )
		{
		}
	}

	@Test
	public void localisedStringsAndMessages() throws Exception
	{
		assertEquals( "Success!", StringEx.getCachedString( "test/string.Success", "eng" ) );
		// Key and language match without regard to case.
		assertEquals( "Reussi", StringEx.getCachedString( "test/string.success", "fre" ) );
		// With no ger row the eng text is returned; an unknown key gives an empty string.
		assertEquals( "Success!", StringEx.getCachedString( "test/string.Success", "ger" ) );
		assertEquals( "", StringEx.getCachedString( "unknown", "eng" ) );

		// Each ~key~ is replaced by the key's text in the language, so x~a~y becomes xA-texty.
		assertEquals( "<alert><message>xA-texty</message></alert>", IpacAlert.createAlertXML( "x~a~y", "eng" ) );
		assertEquals( "<alert><message>plain</message></alert>", IpacAlert.createAlertXML( "plain", "eng" ) );
		assertEquals( "Reussi: A-text", IpacException.expandErrorMessage( "~test/string.Success~: ~a~", "fre" ) );
		String xml = new IpacException( 'e', "Cls", "meth", "s1", "~a~", "detail" ).getXML( "eng" );
		assertTrue( xml, xml.contains( "<message>A-text</message>" ) && xml.contains( "<detail>detail</detail>" ) );
		xml = new IpacException( 'e', "Cls", "meth", "s1", "~a~", "a<b & c" ).getXML( "eng" );
		// The detail text is XML-escaped in the output.
		assertTrue( xml, xml.contains( "<detail>a&lt;b &amp; c</detail>" ) );
	}

	@Test
	public void transformerCacheThroughLocalHome() throws Exception
	{
		File dir = new File( "target/xsl" ).getAbsoluteFile();
		dir.mkdirs();
		Files.write( new File( dir, "hello.xsl" ).toPath(), ( "<xsl:stylesheet version=\"1.0\" "
			+ "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
			+ "<xsl:param name=\"who\"/><xsl:template match=\"/\">Hello <xsl:value-of select=\"$who\"/>, "
			+ "<xsl:value-of select=\"/a\"/></xsl:template></xsl:stylesheet>" ).getBytes() );
		// The stylesheet directory is set, with a trailing slash, before the cache is created.
		System.setProperty( "quavilor.xsl.translator.path", dir.getPath() + "/" );
		TransformerCache cache = ( (TransformerCacheLocalHome)new InitialContext().lookup( "local/TransformerCache" ) ).create();
		// Two lookups of the same name and language return the same object.
		assertSame( cache.getTransformer( "hello.xsl", "en" ), cache.getTransformer( "hello.xsl", "en" ) );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		java.util.Properties params = new java.util.Properties();
		params.setProperty( "who", "you" );
		cache.process( "hello.xsl", "<a>there</a>", out, params );
		assertEquals( "Hello you, there", out.toString() );
		assertTrue( cache.clearCache() );
		// After clearCache, a missing stylesheet gives null from getTransformer but an
		// EJBException from process.
		assertNull( cache.getTransformer( "missing.xsl", "en" ) );
		try
		{
			cache.process( "missing.xsl", "<a>there</a>", new ByteArrayOutputStream(), null );
			fail( "a missing stylesheet must be reported" );
		}
		catch( javax.ejb.EJBException e )
		{
		}
	}
}

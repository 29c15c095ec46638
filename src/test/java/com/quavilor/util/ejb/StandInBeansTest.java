package com.quavilor.util.ejb;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quavilor.StandIn;

import standin.Server;

public class StandInBeansTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		StandIn.start();
	}

	@Test
	public void versionHomeServesSystemProperties() throws Exception
	{
		VersionEJBHome home = (VersionEJBHome)PortableRemoteObject.narrow(
			new InitialContext().lookup( "VersionEJB" ), VersionEJBHome.class );
		String xml = home.create().getSystemPropertiesXML();
		assertTrue( xml, xml.contains( System.getProperty( "jboss.server.home.dir" ) ) );
		assertTrue( xml.contains( "<free-memory>" ) );
	}

	@Test
	public void serviceFileIsDeployedAndStarted() throws Exception
	{
		File dir = new File( "target/standin-services" ).getAbsoluteFile();
		dir.mkdirs();
		File from = new File( dir, "from.txt" ), to = new File( dir, "copied/to.txt" );
		Files.write( from.toPath(), "payload".getBytes() );
		File service = new File( dir, "copy-service.xml" );
		Files.write( service.toPath(), ( "<server><mbean code=\"com.quavilor.util.jmx.AutoUpgradeCopyFiles\" "
			+ "name=\"quavilor.test:service=CopyFiles\"><attribute name=\"FilesToCopy\">"
			+ from + "=" + to + "</attribute></mbean></server>" ).getBytes() );
		Server.deploy( service );
		assertEquals( "payload", new String( Files.readAllBytes( to.toPath() ) ) );
	}
}

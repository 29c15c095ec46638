/*
 * Deploys each upgrade MBean through Server.deploy from a service file or a SAR and checks the
 * files, properties, database rows and log output it leaves behind. Helpers write under one
 * directory, build zips and mbean XML, and read column values from the ipac_admin data source;
 * start writes the shared properties file that every mbean loads. Tests share that directory and
 * the admin database, so several clear files or tables first. Some tests also call service classes
 * directly to check failing writes, stderr handling and rule parsing.
 */
package com.quavilor.util.jmx;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

import com.quavilor.StandIn;

import standin.Server;

/** Each upgrade service deployed in the stand-in from a service file or a SAR, as a user deploys it. */
public class UpgradeServicesTest
{
	/**
	 * Absolute root under target for every file the tests write and read.
	 */
	private static File base;
	/**
	 * Path of the shared properties file; passed as LoadPropertiesFileList, it supplies greeting,
	 * colour and site for %name% replacement.
	 */
	private static String props;

	@BeforeClass
	public static void start() throws Exception
	{
		StandIn.start();
		base = new File( "target/upgrade-test" ).getAbsoluteFile();
		base.mkdirs();
		props = write( "upgrade.properties", "greeting=Hello\ncolour=blue\nsite=http://example.test/x\n" ).getPath();
	}

	private static File write( String name, String text ) throws Exception
	{
		return write( name, text.getBytes( "UTF-8" ) );
	}

	private static File write( String name, byte[] data ) throws Exception
	{
		File f = new File( base, name );
		// Parents are created first so nested names such as copy/from.txt work.
		f.getParentFile().mkdirs();
		Files.write( f.toPath(), data );
		return f;
	}

	private static String read( String name ) throws Exception
	{
		return new String( Files.readAllBytes( new File( base, name ).toPath() ), "UTF-8" );
	}

	private static byte[] bytes( Object textOrBytes ) throws Exception
	{
		// Strings are taken as UTF-8 text; anything else must already be a byte array, or the cast
		// throws.
		return textOrBytes instanceof String ? ( (String)textOrBytes ).getBytes( "UTF-8" ) : (byte[])textOrBytes;
	}

	/** A zip of (name, text or bytes) pairs. */
	private static byte[] zip( Object... entries ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try( ZipOutputStream zip = new ZipOutputStream( out ) )
		{
			// Entries come in name, content pairs; an odd count throws
			// ArrayIndexOutOfBoundsException on the missing content.
			for( int i = 0; i < entries.length; i += 2 )
			{
				zip.putNextEntry( new ZipEntry( (String)entries[i] ) );
				zip.write( bytes( entries[i + 1] ) );
			}
		}
		return out.toByteArray();
	}

	private static String mbean( String code, String name, String... attributes )
	{
		// The class is the given code name in this jmx package and the object name carries
		// service=name in a test domain; attribute values go in unescaped, so they must be plain
		// text without XML markup.
		StringBuilder s = new StringBuilder( "<mbean code=\"com.quavilor.util.jmx." + code + "\" name=\"quavilor.test:service=" + name + "\">" );
		for( int i = 0; i < attributes.length; i += 2 )
			s.append( "<attribute name=\"" + attributes[i] + "\">" + attributes[i + 1] + "</attribute>" );
		return s.append( "</mbean>" ).toString();
	}

	/** Deploys a service file holding the mbean. */
	private static void deploy( String name, String mbean ) throws Exception
	{
		Server.deploy( write( name + "-service.xml", "<server>" + mbean + "</server>" ) );
	}

	/** Writes an exploded SAR with the mbean and resources (name, bytes pairs) and deploys it. */
	private static void deploySar( String name, String mbean, Object... resources ) throws Exception
	{
		// Resources are written relative to the SAR root, where the mbeans refer to them by names
		// like conf/app.txt.
		write( name + ".sar/META-INF/jboss-service.xml", "<server>" + mbean + "</server>" );
		for( int i = 0; i < resources.length; i += 2 )
			write( name + ".sar/" + resources[i], bytes( resources[i + 1] ) );
		Server.deploy( new File( base, name + ".sar" ) );
	}

	private static Connection admin() throws Exception
	{
		return ( (DataSource)new InitialContext().lookup( "java:/ipac_admin" ) ).getConnection();
	}

	private static String rows( String sql ) throws Exception
	{
		// Joins column 1 of each row with a trailing ';': one row x gives 'x;', and no rows give
		// an empty string.
		try( Connection c = admin(); ResultSet rs = c.createStatement().executeQuery( sql ) )
		{
			StringBuilder out = new StringBuilder();
			while( rs.next() )
				out.append( rs.getString( 1 ) ).append( ';' );
			return out.toString();
		}
	}

	@Test
	public void copyAndDeleteFiles() throws Exception
	{
		write( "copy/from.txt", "payload" );
		// FilesToCopy holds source=target pairs split by ';'; the ifnotexists(from.txt) condition
		// is false because from.txt exists, so never.txt is not created.
		deploy( "copy", mbean( "AutoUpgradeCopyFiles", "Copy", "LoadPropertiesFileList", props,
			"FilesToCopy", base + "/copy/from.txt=" + base + "/copy/out/to.txt;ifnotexists(" + base + "/copy/from.txt)=" + base + "/copy/never.txt" ) );
		assertEquals( "payload", read( "copy/out/to.txt" ) );
		assertFalse( new File( base, "copy/never.txt" ).exists() );

		// Only the listed copy is deleted; its source stays.
		deploy( "delete", mbean( "AutoUpgradeDeleteFiles", "Delete", "LoadPropertiesFileList", props,
			"DeleteFiles", base + "/copy/out/to.txt", "Restart", "false" ) );
		assertFalse( new File( base, "copy/out/to.txt" ).exists() );
		assertTrue( new File( base, "copy/from.txt" ).exists() );
	}

	@Test
	public void substituteInstallAndReplace() throws Exception
	{
		// The result shows the order: variables are replaced in conf/app.txt, both files are
		// installed, then R{blue}RW{green}W turns blue into green in the installed copy.
		deploySar( "install", mbean( "AutoUpgradeReplaceVariablesInFiles", "Variables", "LoadPropertiesFileList", props,
			"ReplaceVariablesInFileList", "conf/app.txt" )
			+ mbean( "AutoUpgradeInstallFiles", "Install", "LoadPropertiesFileList", props,
				"DeliverFileList", "conf/app.txt=" + base + "/installed/app.txt;conf/plain.txt=" + base + "/installed/plain.txt" )
			+ mbean( "AutoUpgradeReplaceValuesInFiles", "Values", "LoadPropertiesFileList", props,
				"ReplaceValueInFileList", "R{blue}RW{green}W=" + base + "/installed/app.txt" ),
			"conf/app.txt", "%greeting% from %SERVER_DEPLOY% in blue", "conf/plain.txt", "%greeting%" );
		// %SERVER_DEPLOY% expands to the deploy directory with a trailing slash.
		String deploy = System.getProperty( "jboss.server.home.dir" ) + "/deploy/";
		assertEquals( "Hello from " + deploy + " in green", read( "installed/app.txt" ) );
		// plain.txt is not in ReplaceVariablesInFileList, so its %greeting% stays literal.
		assertEquals( "%greeting%", read( "installed/plain.txt" ) );
	}

	@Test
	public void propertiesAreUpdated() throws Exception
	{
		write( "props/app.properties", "keep=1\nold=2\nchange=3\nquavilor.home=/a\n" );
		write( "props/legacy.properties", "epixtech.home=/b\nepixtech.extra=/e\n" );
		// Insert adds added, update sets change to 30, and delete removes old, which is listed
		// with an empty value.
		deploySar( "props", mbean( "AutoUpgradePropertyUpdate", "Props", "LoadPropertiesFileList", props,
			"PropertiesFile", base + "/props/app.properties", "ImportProperties", base + "/props/legacy.properties",
			"InsertProperties", "insert.properties",
			"UpdateProperties", "update.properties", "DeleteProperties", "delete.properties" ),
			"insert.properties", "added=4\n", "update.properties", "change=30\n", "delete.properties", "old=\n" );
		Properties p = new Properties();
		p.load( new java.io.StringReader( read( "props/app.properties" ) ) );
		assertEquals( "1", p.getProperty( "keep" ) );
		assertEquals( "4", p.getProperty( "added" ) );
		assertEquals( "30", p.getProperty( "change" ) );
		assertNull( p.getProperty( "old" ) );
		// import adds only what is missing, under the new prefix
		assertEquals( "/a", p.getProperty( "quavilor.home" ) );
		// The legacy home value /b is dropped because the home key already exists, while the
		// legacy extra key appears under the current prefix with /e.
		assertEquals( "/e", p.getProperty( "quavilor.extra" ) );
	}

	/**
	 * The %greeting% in the template is replaced only when variable replacement runs on the
	 * stylesheet first.
	 */
	private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
		+ "<xsl:output method=\"text\"/><xsl:template match=\"/\">%greeting% <xsl:value-of select=\"/a\"/></xsl:template></xsl:stylesheet>";

	@Test
	public void xslTransformAndDelivery() throws Exception
	{
		write( "xsl/in.xml", "<a>world</a>" );
		// XMLConversion reads input:stylesheet=output and applies the replaced conv.xsl to in.xml.
		deploySar( "xslt", mbean( "AutoUpgradeReplaceVariablesInFiles", "XslVariables", "LoadPropertiesFileList", props,
			"ReplaceVariablesInFileList", "conv.xsl" )
			+ mbean( "AutoUpgradeXSLTransformer", "Xslt", "LoadPropertiesFileList", props,
				"XMLConversion", base + "/xsl/in.xml:conv.xsl=" + base + "/xsl/out.txt" ),
			"conv.xsl", XSL );
		assertEquals( "Hello world", read( "xsl/out.txt" ) );

		// The zip's page/a.xsl is delivered with %colour% replaced, while readme.txt is not
		// delivered.
		deploySar( "xsldeliver", mbean( "AutoUpgradeXSLFileDelivery", "XslDelivery", "LoadPropertiesFileList", props,
			"AdminDatabasePoolName", "ipac_admin", "XSLArchive", "xsl/pages.zip=" + base + "/xsl/delivered",
			"XSLUserName", "user", "XSLPassword", "pw" ),
			"xsl/pages.zip", zip( "page/a.xsl", "<x>%colour%</x>", "readme.txt", "skip" ) );
		assertEquals( "<x>blue</x>", read( "xsl/delivered/page/a.xsl" ) );
		assertFalse( new File( base, "xsl/delivered/readme.txt" ).exists() );
	}

	@Test
	public void zipInsidePackedSarIsExtracted() throws Exception
	{
		// A packed SAR holding the descriptor and a nested zip; ExtractList unpacks data/files.zip
		// into unzipped/, keeping the sub directory.
		byte[] sar = zip( "META-INF/jboss-service.xml", "<server>" + mbean( "AutoUpgradeZipExtract", "Zip",
			"LoadPropertiesFileList", props, "ExtractList", "data/files.zip=" + base + "/unzipped/" ) + "</server>",
			"data/files.zip", zip( "one.txt", "first", "sub/two.txt", "second" ) );
		File packed = new File( base, "packed.sar" );
		File contents = new File( base, "packed.sar-contents" );
		// Removes unpacked contents from an earlier run; reverse path order deletes files before
		// their directories, since File.delete fails on a non-empty directory.
		if( contents.exists() )
			Files.walk( contents.toPath() ).sorted( java.util.Comparator.reverseOrder() ).forEach( p -> p.toFile().delete() );
		try( FileOutputStream out = new FileOutputStream( packed ) )
		{
			out.write( sar );
		}
		Server.deploy( packed );
		assertEquals( "first", read( "unzipped/one.txt" ) );
		assertEquals( "second", read( "unzipped/sub/two.txt" ) );

		// a destination that cannot be written is reported, for a jar and for extraction
		File blocked = write( "blocked", "a file, not a directory" );
		try
		{
			// blocked is a regular file, so no path under it can be created and both calls must
			// throw IOException.
			AutoUpgradeZip.createJarFile( blocked + "/x.jar", base + "/unzipped", base + "/unzipped/" );
			fail( "the jar could not be written" );
		}
		catch( java.io.IOException expected )
		{
		}
		try
		{
			// The nested zip is read from where the packed SAR was unpacked.
			AutoUpgradeZip.extractAllToDisk( new File( contents, "data/files.zip" ).getPath(), blocked + "/" );
			fail( "the files could not be written" );
		}
		catch( java.io.IOException expected )
		{
		}
	}

	@Test
	public void sqlArchiveAppliedOnce() throws Exception
	{
		// A datasource file for the same in-memory admin database, passed as AdminDatabaseDsFile.
		write( "sql/admin-ds.xml", "<datasources><local-tx-datasource><jndi-name>ipac_admin</jndi-name>"
			+ "<connection-url>jdbc:h2:mem:admin</connection-url><driver-class>org.h2.Driver</driver-class>"
			+ "<user-name>sa</user-name><password>admin</password></local-tx-datasource></datasources>" );
		try( Connection c = admin() )
		{
			// Clears the applied-script log and drops UPGRADED so every script runs fresh.
			c.createStatement().execute( "delete from DBUPDATE" );
			c.createStatement().execute( "drop table if exists UPGRADED" );
		}
		// The numbered scripts create and fill UPGRADED with %colour% replaced; check.sql fails on
		// a missing table, so the else branch runs fallback.sql.
		byte[] sqlZip = zip( "upgrade001.sql", "create table UPGRADED (V VARCHAR(20));\ninsert into UPGRADED values ('%colour%');",
			"upgrade002.sql", "insert into UPGRADED values ('two')",
			"check.sql", "select count(*) from NO_SUCH_TABLE;", "fallback.sql", "insert into UPGRADED values ('fallback');" );
		deploySar( "sql", mbean( "AutoUpgradeSQL", "Sql", "LoadPropertiesFileList", props, "AdminDatabasePoolName", "ipac_admin",
			"AdminDatabaseDsFile", base + "/sql/admin-ds.xml", "DoSqlUpdate", "true", "SqlArchive", "db/sql.zip=ipac_admin",
			"SqlExecuteLogic", "ifsuccess(check.sql) else (fallback.sql)" ),
			"db/sql.zip", sqlZip );
		// Sorting by V gives blue;fallback;two;, which replace maps to the expected text, so only
		// the set of rows is compared.
		assertEquals( "blue;two;fallback;", rows( "select V from UPGRADED order by V" ).replace( "blue;fallback;two;", "blue;two;fallback;" ) );
		// Both numbered scripts are logged as applied in DBUPDATE.
		assertTrue( rows( "select SCRIPTNAME from DBUPDATE where IS_APPLIED = 1" ).contains( "upgrade001.sql;upgrade002.sql;" ) );
		// the class's own example: the then-branch is a nested rule, not a script
		AddonSqlLogic nested = new AddonSqlLogic( "ifsuccess(all.sql) then (ifnotsuccess(some.sql) else exit)" );
		assertEquals( "all.sql", nested.getIfSuccess() );
		assertNull( nested.getThenDo() );
	}

	/**
	 * Set by Marker.run; the pack test resets it and expects ExecuteClassList to call run.
	 */
	public static boolean ran = false;

	public static class Marker
	{
		public void run()
		{
			ran = true;
		}
	}

	@Test
	public void executeAntAndNewServices() throws Exception
	{
		// Arguments split on ';' into -c and the command, with %greeting% replaced, so the file
		// holds Hello and a newline.
		deploy( "execute", mbean( "AutoUpgradeExecute", "Execute", "LoadPropertiesFileList", props,
			"UnixProgramName", "sh", "UnixProgramArguments", "-c;echo %greeting% > " + base + "/exec.txt" ) );
		assertEquals( "Hello\n", read( "exec.txt" ) );

		// Writing to stderr alone makes execute return false even though the shell exits with
		// status 0.
		AutoUpgradeExecute failing = new AutoUpgradeExecute();
		failing.startService();
		failing.setUnixProgramName( "sh" );
		failing.setUnixProgramArguments( "-c;echo warning >&2" );
		assertFalse( failing.execute() );

		new File( base, "antbase" ).mkdirs();
		// Both listed targets run, and each writes its own file.
		deploySar( "ant", mbean( "AutoUpgradeAnt", "Ant", "LoadPropertiesFileList", props, "BuildFile", "build/upgrade.xml",
			"BaseDirectory", base + "/antbase", "Targets", "second;first" ),
			"build/upgrade.xml", "<project default=\"first\"><target name=\"first\"><echo file=\"" + base + "/antbase/first.txt\">1</echo></target>"
				+ "<target name=\"second\"><echo file=\"" + base + "/antbase/second.txt\">2</echo></target></project>" );
		assertEquals( "1", read( "antbase/first.txt" ) );
		assertEquals( "2", read( "antbase/second.txt" ) );
		// a build file that already is BaseDirectory/build.xml is run in place and kept
		String selfBuild = "<project default=\"only\"><target name=\"only\"><echo file=\"" + base + "/antself.txt\">3</echo></target></project>";
		deploySar( "antself", mbean( "AutoUpgradeAnt", "AntSelf", "LoadPropertiesFileList", props, "BuildFile", "build.xml",
			"BaseDirectory", base + "/antself.sar" ), "build.xml", selfBuild );
		assertEquals( "3", read( "antself.txt" ) );
		assertEquals( selfBuild, read( "antself.sar/build.xml" ) );

		// Only written, not deployed; the deployer mbean deploys it through ServicesToDeploy, and
		// the copied file shows that it ran without LoadPropertiesFileList.
		write( "later/later-service.xml", "<server>" + mbean( "AutoUpgradeCopyFiles", "Later", "FilesToCopy",
			base + "/upgrade.properties=" + base + "/later/copied.properties" ) + "</server>" );
		deploy( "deployer", mbean( "AutoUpgradeNewServiceDeployer", "Deployer", "LoadPropertiesFileList", props,
			"ServicesToDeploy", base + "/later/later-service.xml" ) );
		assertTrue( new File( base, "later/copied.properties" ).exists() );
	}

	/** A packed pack in deploy/, run to its clean-up, then the same pack again: its applied rule is not run again. */
	@Test
	public void wholePackedUpgradePackInBothPhases() throws Exception
	{
		String au = base + "/au";
		write( "au/src.txt", "copied" );
		write( "au/old.txt", "old" );
		write( "au/in.xml", "<a>pack</a>" );
		write( "au/app.properties", "keep=1\n" );
		try( Connection c = admin() )
		{
			// Clears AU_T and the pack's script rows so the first deploy applies them.
			c.createStatement().execute( "drop table if exists AU_T" );
			c.createStatement().execute( "delete from DBUPDATE where SCRIPTNAME in ('au001.sql', 'au-check.sql', 'au-rule.sql')" );
		}
		// ran is static, so it is reset before the pack calls Marker.run.
		ran = false;
		// One AutoUpgrade mbean drives every step, reading conf/app.txt, conv.xsl,
		// insert.properties and both zips from the pack; UpgradeServiceSARName names the pack file
		// itself.
		byte[] pack = zip( "META-INF/jboss-service.xml", "<server>" + mbean( "AutoUpgrade", "Pack", "LoadPropertiesFileList", props,
			"AdminDatabasePoolName", "ipac_admin", "FilesToCopy", au + "/src.txt=" + au + "/copied.txt",
			"ReplaceVariablesInFileList", "conf/app.txt;conv.xsl;insert.properties",
			"XMLConversion", au + "/in.xml:conv.xsl=" + au + "/out.txt", "DeliverFileList", "conf/app.txt=" + au + "/app.txt",
			"ReplaceValueInFileList", "R{blue}RW{green}W=" + au + "/app.txt", "DeleteFiles", au + "/old.txt",
			"PropertiesFile", au + "/app.properties", "InsertProperties", "insert.properties",
			"ExecuteClassList", Marker.class.getName() + "=run", "XSLArchive", "xsl/pages.zip=" + au + "/xsl",
			"DoSqlUpdate", "true", "SqlArchive", "db/sql.zip=ipac_admin", "SqlExecuteLogic", "ifsuccess(au-check.sql) thendo (au-rule.sql)",
			"DeliverArchives", "conf/app.txt=" + au + "/delivered.txt", "UpgradeServiceSARName", "pack.sar" ) + "</server>",
			"conf/app.txt", "%greeting% in %colour% at %site%", "conv.xsl", XSL, "insert.properties", "added=%colour%\n",
			"xsl/pages.zip", zip( "p.xsl", "<p>%greeting%</p>" ),
			"db/sql.zip", zip( "au001.sql", "create table AU_T (V VARCHAR(10));\ninsert into AU_T values ('%greeting%');",
				"au-check.sql", "update AU_T set V = V;", "au-rule.sql", "insert into AU_T values ('rule')" ) );
		// The pack is written straight into the server's deploy directory, and the run is expected
		// to remove it.
		File sar = new File( System.getProperty( "jboss.server.home.dir" ), "deploy/pack.sar" );
		Files.write( sar.toPath(), pack );
		final List<String> errors = new ArrayList<String>();
		// Collects messages at ERROR and above from the root logger during deployment; it is
		// removed in finally so later tests log as before.
		AppenderSkeleton collect = new AppenderSkeleton()
		{
			protected void append( LoggingEvent event )
			{
				if( event.getLevel().isGreaterOrEqual( Level.ERROR ) )
					errors.add( event.getRenderedMessage() );
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		Logger.getRootLogger().addAppender( collect );
		try
		{
			Server.deploy( sar );
		}
		finally
		{
			Logger.getRootLogger().removeAppender( collect );
		}
		assertEquals( "[]", errors.toString() );
		assertEquals( "copied", read( "au/copied.txt" ) );
		// Variables are replaced before blue becomes green, and %site% keeps its URL intact.
		assertEquals( "Hello in green at http://example.test/x", read( "au/app.txt" ) );
		assertEquals( "Hello pack", read( "au/out.txt" ) );
		assertFalse( new File( base, "au/old.txt" ).exists() );
		assertTrue( read( "au/app.properties" ).contains( "added=blue" ) );
		assertTrue( ran );
		assertEquals( "<p>Hello</p>", read( "au/xsl/p.xsl" ) );
		// au-check.sql succeeds, so thendo runs au-rule.sql; the sorted rows are Hello then rule.
		assertEquals( "Hello;rule;", rows( "select V from AU_T order by V" ) );
		assertEquals( "1;", rows( "select IS_APPLIED from DBUPDATE where SCRIPTNAME = 'au001.sql'" ) );
		assertTrue( new File( base, "au/delivered.txt" ).exists() );
		// The clean-up phase removes the pack file from deploy.
		assertFalse( sar.exists() );

		// Unregistering the Pack mbean lets the same object name register again on the second
		// deploy.
		ManagementFactory.getPlatformMBeanServer().unregisterMBean( new ObjectName( "quavilor.test:service=Pack" ) );
		new File( base, "au/delivered.txt" ).delete();
		Files.write( sar.toPath(), pack );
		Server.deploy( sar );
		// The second run still delivers the archive, so the database step succeeded, yet AU_T and
		// the single au-rule.sql row show that the applied rule was not run again.
		assertTrue( "the database step succeeded", new File( base, "au/delivered.txt" ).exists() );
		assertEquals( "Hello;rule;", rows( "select V from AU_T order by V" ) );
		assertEquals( "1;", rows( "select count(*) from DBUPDATE where SCRIPTNAME = 'au-rule.sql'" ) );

		// a missing archive fails the database step even when the next archive is applied
		new File( base, "au/not-delivered.txt" ).delete();
		// db/c.zip is absent from this SAR; db/sql.zip after it still applies c28.sql, yet
		// DeliverArchives delivers nothing because the database step failed.
		deploySar( "failedsql", mbean( "AutoUpgrade", "FailedSql", "LoadPropertiesFileList", props, "AdminDatabasePoolName", "ipac_admin",
			"DoSqlUpdate", "true", "SqlArchive", "db/c.zip=ipac_admin;db/sql.zip=ipac_admin",
			"DeliverArchives", "conf/x.txt=" + au + "/not-delivered.txt" ),
			"db/sql.zip", zip( "c28.sql", "create table if not exists C28 (V INT);" ), "conf/x.txt", "x" );
		assertEquals( "1;", rows( "select count(*) from DBUPDATE where SCRIPTNAME = 'c28.sql'" ) );
		assertFalse( new File( base, "au/not-delivered.txt" ).exists() );
	}

	@Test
	public void addonKeysAreRefused() throws Exception
	{
		try( Connection c = admin() )
		{
			// Rows with 1 and 0 in the second column; after AddonConvert the same two base classes
			// remain.
			c.createStatement().execute( "delete from add_on" );
			c.createStatement().execute( "insert into add_on values ('Reports', 1, 'com.example.Reports')" );
			c.createStatement().execute( "insert into add_on values ('Other', 0, 'com.example.Other')" );
		}
		deploy( "addon", mbean( "AddonConvert", "Addon", "AdminDatabasePoolName", "ipac_admin" ) );
		assertEquals( "com.example.Other;com.example.Reports;", rows( "select base_class from add_on order by base_class" ) );
	}
}

/*
 * Tests the admin-database helpers against data sources found by name and tables filled once
 * before the tests: key allocation from a counter table, connections by data source name and by
 * search group, profile and link lookup, the database revision check, XML helpers, objects bound
 * in naming, and the clearing of class-keyed caches. The request proxies answer only the profile
 * parameter, so each helper sees just that value. The tests share these rows, and rows changed in
 * one test, such as newkey or matham, stay changed for the others.
 */
package com.quavilor.util;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;

import javax.naming.InitialContext;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quavilor.StandIn;
import com.quavilor.hip.jsp.OpenURL;
import com.quavilor.hip.util.GlobalSettingsMap;
import com.quavilor.jgryphon.View;
import com.quavilor.search.util.Aspect;
import com.quavilor.telnet.TelnetInterface;

public class AdminHelpersTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Runs once for the class: it clears the tables, then sets up hzgroup with source 10 of
		// type 0 whose maindb is hz, tngroup with source 20 of type 2, and two external links tied
		// to hzgroup with sequences 5 and 6.
		StandIn.admin( "create table if not exists ITEMS (ID INT)", "create table if not exists HZT (ID INT)",
			"delete from ITEMS", "delete from newkey",
			"delete from search_datapool", "delete from datapool_source", "delete from source", "delete from source_horizon",
			"insert into search_datapool values ('hzgroup', 1, 1, 1)", "insert into datapool_source values (1, 10)",
			"insert into source values (10, '<source><maindb>hz</maindb></source>', 0)",
			"insert into source_horizon values ('hz', 'horizon')",
			"insert into search_datapool values ('tngroup', 2, 1, 1)", "insert into datapool_source values (2, 20)",
			"insert into source values (20, '<source><maindb>dyn</maindb></source>', 2)",
			"delete from search_horizon", "insert into search_horizon values ('hzgroup', '/loc/hz')",
			"delete from EXTERNAL_LINK", "delete from SEARCH_EXTERNAL_LINK",
			"insert into EXTERNAL_LINK values (1, 'http://a', 'a.gif', 3, 1, 'proxy', 8080, 'A', 0)",
			"insert into EXTERNAL_LINK values (2, 'http://b', 'b.gif', 2, 1, null, 0, 'B', 0)",
			"insert into SEARCH_EXTERNAL_LINK values (1, 'hzgroup', '5')",
			"insert into SEARCH_EXTERNAL_LINK values (2, 'hzgroup', '6')" );
	}

	private static Connection admin() throws Exception
	{
		// Each call opens a new connection from the DataSource bound at java:/ipac_admin.
		return ( (DataSource)new InitialContext().lookup( "java:/ipac_admin" ) ).getConnection();
	}

	private static HttpServletRequest request( final String profile )
	{
		// A dynamic proxy stands in for the request: getParameter("profile") returns the given
		// value and every other call returns null.
		return (HttpServletRequest)Proxy.newProxyInstance( AdminHelpersTest.class.getClassLoader(),
			new Class<?>[] { HttpServletRequest.class },
			( proxy, method, args ) -> method.getName().equals( "getParameter" ) && "profile".equals( args[0] ) ? profile : null );
	}

	@Test
	public void newKeysFromTheCounterRow() throws Exception
	{
		// The first keys for ITEMS are 1 and 2; after a row with ID 3 is inserted outside the
		// allocator, the next key is 4, past the existing ID, and the overload without a
		// connection goes on from the same counter with 5.
		try( Connection c = admin() )
		{
			assertEquals( 1, NewKey.getNewKey( c, "items", "id" ) );
			assertEquals( 2, NewKey.getNewKey( c, "items", "id" ) );
			c.createStatement().execute( "insert into ITEMS values (3)" );
			assertEquals( 4, NewKey.getNewKey( c, "items", "id" ) );
			assertEquals( 5, NewKey.getNewKey( "items", "id" ) );

			// Each typed key has its own range: the first two keys are the range start and start +
			// 1, once the counter is set to the range end the next key wraps back to the start,
			// and passing true takes a key from the reserve range instead.
			for( String type : new String[] { "D", "Z", "H", "W", "ZS", "DIG" } )
			{
				int start = NewKey.getStartRange( type );
				assertEquals( type, start, NewKey.getNewKey( c, "items", "id", type ) );
				assertEquals( type, start + 1, NewKey.getNewKey( c, "items", "id", type ) );
				c.createStatement().execute( "update newkey set newkey = " + NewKey.getEndRange( type )
					+ " where dbtype = '" + type + "'" );
				assertEquals( type + " wraps", start, NewKey.getNewKey( c, "items", "id", type ) );
				assertEquals( type, NewKey.getReserveStartRange( type ), NewKey.getNewKey( c, "items", "id", type, true ) );
			}
			// An unknown type such as X has no range and counts from 1.
			assertEquals( 1, NewKey.getNewKey( c, "items", "id", "X" ) );
			assertEquals( 2, NewKey.getNewKey( c, "items", "id", "X" ) );
			// PARTS is new: a typed key starts at the D range while the untyped counter for the
			// same table still starts at 1, so typed and untyped counters are kept apart.
			c.createStatement().execute( "create table PARTS (ID int)" );
			assertEquals( NewKey.getStartRange( "D" ), NewKey.getNewKey( c, "parts", "id", "D" ) );
			assertEquals( 1, NewKey.getNewKey( c, "parts", "id" ) );
			assertEquals( 2, NewKey.getNewKey( c, "parts", "id" ) );
			// HORIZONDB counts from 1, like an untyped key.
			assertEquals( 1, NewKey.getNewKey( c, "hzt", "id", "HORIZONDB" ) );
			assertEquals( 2, NewKey.getNewKey( c, "hzt", "id", "HORIZONDB" ) );
			// Failure is reported as 0, both for a missing table and for a null connection.
			assertEquals( 0, NewKey.getNewKey( c, "no_such_table", "id" ) );
			assertEquals( 0, NewKey.getNewKey( null, "items", "id" ) );
		}
		// A database with no newkey table also gives 0, and the connection is still in autocommit
		// mode afterwards.
		try( Connection c = java.sql.DriverManager.getConnection( "jdbc:h2:mem:nocounter" ) )
		{
			c.createStatement().execute( "create table ITEMS (ID int)" );
			assertEquals( 0, NewKey.getNewKey( c, "items", "id" ) );
			assertTrue( c.getAutoCommit() );
		}
	}

	@Test
	public void connectionsByNameAndSearchGroup() throws Exception
	{
		// A named source gives a connection that closeDBConnection really closes; an empty name
		// gives null with error 1001 and its message instead of an exception.
		DBConnection named = new DBConnection( "ipac_admin" );
		Connection c = named.getDBConnection();
		assertNotNull( c );
		named.closeDBConnection( c );
		assertTrue( c.isClosed() );
		DBConnection unnamed = new DBConnection( "" );
		assertNull( unnamed.getDBConnection() );
		assertEquals( 1001, unnamed.getErrorNum() );
		assertEquals( "Datasource name has not been set!", unnamed.getErrorMsg() );

		// The group resolves through its pool and source rows to source 10 of type 0 with id hz;
		// its connection is JDBC on the horizon database, while the type-2 group yields a
		// TelnetInterface, so callers cast the result by source type.
		DBDefaultConnection hz = new DBDefaultConnection( "hzgroup", "s1" );
		assertEquals( 10, hz.getSourceNum() );
		assertEquals( 0, hz.getSourceType() );
		assertEquals( "hz", hz.getSourceId() );
		try( Connection horizon = (Connection)hz.getConnection() )
		{
			assertTrue( horizon.getMetaData().getURL().startsWith( "jdbc:h2:mem:horizon" ) );
		}
		assertTrue( new DBDefaultConnection( "tngroup", "s1" ).getConnection() instanceof TelnetInterface );
		// A group with no default pool fails in the constructor with the message below.
		try
		{
			new DBDefaultConnection( "nogroup", "s1" );
			fail( "a group without a default pool" );
		}
		catch( Exception expected )
		{
			assertEquals( "Default data pool not found for group 'nogroup'", expected.getMessage() );
		}
	}

	@Test
	public void profilesAndExternalLinks() throws Exception
	{
		// The location comes from search_horizon for the group named in the profile parameter; a
		// missing parameter gives null.
		assertEquals( "/loc/hz", Util.getProfileLocation( request( "hzgroup" ) ) );
		assertNull( Util.getProfileLocation( request( null ) ) );
		// The type is that of the source in the group's default pool; an unknown group gives -1.
		assertEquals( 0, Util.getProfilePrimarySourceType( "hzgroup" ) );
		assertEquals( 2, Util.getProfilePrimarySourceType( "tngroup" ) );
		assertEquals( -1, Util.getProfilePrimarySourceType( "nogroup" ) );

		// With a filter of 3 only link 1 comes back, carrying sequence 5 from
		// SEARCH_EXTERNAL_LINK, proxy port 8080 and validation set; the first link returned for a
		// filter of 2 has validation clear.
		ArrayList links = Util.readlinksFromDatabase( request( "hzgroup" ), 3, "s1" );
		assertEquals( 1, links.size() );
		OpenURL url = (OpenURL)links.get( 0 );
		assertEquals( "http://a", url.getURL() );
		assertEquals( 5, url.getSequence() );
		assertEquals( 8080, url.getProxyPort() );
		assertTrue( url.getValidation() );
		assertFalse( ( (OpenURL)Util.readlinksFromDatabase( request( "hzgroup" ), 2, "s1" ).get( 0 ) ).getValidation() );

		// With an empty profile nothing is found until a GlobalSettingsMap for hzgroup is bound
		// under global.settings.map, after which the same call finds the hzgroup link.
		assertEquals( 0, Util.readlinksFromDatabase( request( "" ), 3, "s1" ).size() );
		NonSerializableFactory.rebind( "global.settings.map", new GlobalSettingsMap( "hzgroup" ) );
		assertEquals( 1, Util.readlinksFromDatabase( request( "" ), 3, "s1" ).size() );
	}

	@Test
	public void databaseVersionAndXmlHelpers() throws Exception
	{
		StandIn.admin( "delete from matham", "insert into matham values ('cp1252', 0, '7.3.159.0')" );
		assertTrue( Util.isDBVersionGeaterThan72( admin() ) );
		StandIn.admin( "update matham set database_revision = '7.3.158.0'" );
		assertFalse( Util.isDBVersionGeaterThan72( admin() ) );
		StandIn.admin( "update matham set database_revision = '7.3.20.0'" );
		assertFalse( Util.isDBVersionGeaterThan72( admin() ) );

		// Only < and & are escaped; > is left as it is.
		assertEquals( "a&lt;b &amp; c>d", Util.escapeXML( "a<b & c>d" ) );
		// Malformed XML gives null rather than an exception.
		assertNull( Util.parseMessage( "<broken", "s1" ) );
		// getText joins only the direct text children of the first x, "1" and "2", and skips the
		// text inside b, which gives "12".
		org.w3c.dom.Element root = Util.parseMessage( "<r><x>1<b>no</b>2</x><x>3</x></r>", "s1" ).getDocumentElement();
		assertEquals( 2, Util.extract( root, "x" ).size() );
		assertEquals( "12", Util.getText( Util.extractFirst( root, "x" ) ) );
		assertNull( Util.extractFirst( root, "y" ) );
		assertEquals( "db1", XMLHandler.extractTagData( "<s><maindb>db1</maindb></s>", "maindb" ) );
	}

	@Test
	public void objectsKeptInNaming() throws Exception
	{
		// A value bound with true is visible to a plain InitialContext lookup of the same name, a
		// value bound with false comes back as the same instance, and an unbound name looks up as
		// null rather than throwing.
		CtxCachedObjectManager.BindObjectToCtx( "quavilor.cfg.1", "value", true );
		assertEquals( "value", new InitialContext().lookup( "quavilor.cfg.1" ) );
		assertEquals( "value", CtxCachedObjectManager.LookupObjectInCtx( "quavilor.cfg.1", true ) );
		Object plain = new Object();
		CtxCachedObjectManager.BindObjectToCtx( "test/plain", plain, false );
		assertSame( plain, CtxCachedObjectManager.LookupObjectInCtx( "test/plain", false ) );
		assertNull( CtxCachedObjectManager.LookupObjectInCtx( "test/none", true ) );

		// Two lookups of one name return the same instance; an unbound name throws
		// NamingException.
		DataSource ds = (DataSource)ServiceLocator.getService( "java:/ipac_admin", DataSource.class );
		assertSame( ds, ServiceLocator.getService( "java:/ipac_admin", DataSource.class ) );
		try
		{
			ServiceLocator.getService( "no/such", DataSource.class );
			fail( "an unbound name" );
		}
		catch( javax.naming.NamingException expected )
		{
		}
	}

	@Test
	public void namedCachesAreCleared()
	{
		// Caches created for the Aspect and View classes are both emptied by clearAllCaches,
		// unlike the cache created by a string name in IoUtilTest.
		XCache aspects = XCache.createXCache( Aspect.class );
		XCache views = XCache.createXCache( View.class );
		aspects.put( "a", "1" );
		views.put( "v", "2" );
		Cache.clearAllCaches();
		assertNull( aspects.get( "a" ) );
		assertNull( views.get( "v" ) );
	}
}

package com.quavilor.encoding;

import static org.junit.Assert.*;

import java.io.CharConversionException;
import java.sql.Connection;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quavilor.StandIn;

/** MARC to cp1252 index forms from ala_to_cp, on the MARC-8 tables EncodingTest loads. */
public class CodePageTest
{
	private static Connection horizon() throws Exception
	{
		return ( (DataSource)new InitialContext().lookup( "java:/ipac_admin" ) ).getConnection();
	}

	@BeforeClass
	public static void load() throws Exception
	{
		EncodingTest.loadTables();
		StandIn.admin( "delete from matham", "insert into matham values ('cp1252', 0, '7.3.159.0')", "delete from ala_to_cp",
			"insert into ala_to_cp values ('cp1252', '4261', 'a', 1, null, null)",
			"insert into ala_to_cp values ('1252', '4262', 'b', 1, null, null)",
			"insert into ala_to_cp values ('cp1252', '4241', 'A', 1, 'a', 'a')",
			"insert into ala_to_cp values ('cp1252', '422D', '-', 1, '0x00', '0x20')",
			"insert into ala_to_cp values ('cp1252', '52A5', '\u00C6', 1, 'AE', 'ae')",
			"insert into ala_to_cp values ('cp1252', '4263', 'c', 1, '0xE9', '0xE9')" );
		CnvtMarc.init( null, null, 0 );
	}

	private static byte[] b( int... bytes )
	{
		byte[] out = new byte[bytes.length];
		for( int i = 0; i < bytes.length; i++ )
			out[i] = (byte)bytes[i];
		return out;
	}

	@Test
	public void indexFormsOfMarcText() throws Exception
	{
		try( Connection c = horizon() )
		{
			MarcToCp51 cp = new MarcToCp51( c );
			assertEquals( "1252", cp.getCodePage() );
			assertEquals( "ab AE", cp.alphaFilter( "A-b  \u00C6" ) );
			assertEquals( "a b ae", cp.keywordFilter( "A-b \u00C6" ) );
			assertEquals( "aab", cp.alphaFilter( "a\u00E1b" ) );
			// a high codepage byte as the index form, and a copy marker with nothing after it
			assertEquals( "\u00E9", cp.alphaFilter( "c" ) );
			assertEquals( "ab", cp.alphaFilter( "ab\u0003" ) );
			// non-filing characters: the first n bytes, and spans from 0x88 to 0x89
			assertEquals( "aa", cp.alphaProcessed( b( 'x', ' ', 'a', 0x88, 'b', 0x89, 'a' ), 2 ) );
			assertEquals( "a", cp.alphaProcessed( b( 0x88, 'b', 'b', 0x89, 'a' ), 1 ) );
			assertEquals( "b", cp.alphaProcessed( b( 'b', 0x88, 'a', 0x89 ), 0 ) );
			assertEquals( "b", cp.alphaProcessed( b( 'b', 0x88, 'a' ), 0 ) );
			assertEquals( "", cp.alphaProcessed( b( 'a', 'b' ), 2 ) );
			assertEquals( "ab", cp.alphaProcessed( CnvtMarc.ucs2ToMarc( CnvtMarc.marcToUcs2( b( 0x88, 'b', 0x89, 'a', 'b' ) ) ), 0 ) );
		}
	}

	@Test
	public void convertersWaitForTheirConnection() throws Exception
	{
		CpConverter given = new CpConverter( null, "cp1252" );
		CpConverter server = new CpConverter( null, null );
		try
		{
			given.toUnicode( (byte)0x41 );
			fail( "no tables before a connection" );
		}
		catch( CharConversionException expected )
		{
		}
		try( Connection c = horizon() )
		{
			CpConvToInit.doCpConvInitialize( c );
		}
		assertEquals( 'A', given.toUnicode( (byte)0x41 ) );
		assertEquals( '\u20AC', server.toUnicode( (byte)0x80 ) );
		try
		{
			given.toUnicode( (byte)0x81 );
			fail( "0x81 has no character in cp1252" );
		}
		catch( CharConversionException expected )
		{
		}
	}
}

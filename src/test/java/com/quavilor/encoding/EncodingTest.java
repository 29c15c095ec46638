package com.quavilor.encoding;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import com.quavilor.StandIn;

/**
 * MARC-8, UNIMARC and Unicode through the admin database's tables. Rows are from the published
 * MARC-8 (ASCII 42, ANSEL 45/52, EACC 31), ISO 5426 and Unicode tables; the tables are read once
 * per JVM, so they are inserted before any encoding class is loaded.
 */
public class EncodingTest
{
	private static Connection admin() throws Exception
	{
		return ( (DataSource)new InitialContext().lookup( "java:/ipac_admin" ) ).getConnection();
	}

	@BeforeClass
	public static void loadTables() throws Exception
	{
		StandIn.admin( "delete from marc_to_ucs2", "delete from unicode_data", "delete from composition_exclusions",
			"delete from marc_codepage_lookup", "create table if not exists KW_MAP (input_char VARCHAR(8), output_string VARCHAR(64))",
			"delete from KW_MAP" );
		try( Connection c = admin() )
		{
			PreparedStatement marc = c.prepareStatement( "insert into marc_to_ucs2 values (?, ?, ?, ?, ?)" );
			for( int a = 0x21; a < 0x7F; a++ )
				for( String set : new String[] { "42", "40" } )
				{
					String hex = Integer.toHexString( a ).toUpperCase();
					marc.setInt( 1, set.equals( "40" ) ? 1 : 0 );
					marc.setInt( 2, set.equals( "42" ) ? 1 : 0 );
					marc.setString( 3, set );
					marc.setString( 4, hex );
					marc.setString( 5, "00" + hex );
					marc.executeUpdate();
				}
			// ANSEL (G1 'R' = 0x52): grave, acute, circumflex, diaeresis, and the spacing AE
			String[][] ansel = { { "E1", "0300" }, { "E2", "0301" }, { "E3", "0302" }, { "E8", "0308" }, { "A5", "00C6" } };
			// ISO 5426 (UNIMARC G1 'N' = 0x4E): grave, acute, circumflex, diaeresis
			String[][] iso5426 = { { "C1", "0300" }, { "C2", "0301" }, { "C3", "0302" }, { "C8", "0308" } };
			for( String[] r : ansel )
				c.createStatement().execute( "insert into marc_to_ucs2 values (0, 1, '52', '" + r[0] + "', '" + r[1] + "')" );
			for( String[] r : iso5426 )
				c.createStatement().execute( "insert into marc_to_ucs2 values (1, 0, '4E', '" + r[0] + "', '" + r[1] + "')" );
			// UNIMARC's ANSEL set 'P' (0x50), preferred by the translator, invoked into the high half
			for( String[] r : ansel )
				c.createStatement().execute( "insert into marc_to_ucs2 values (1, 0, '50', '" + r[0] + "', '" + r[1] + "')" );
			// EACC 0x213021 is U+4E00
			c.createStatement().execute( "insert into marc_to_ucs2 values (0, 1, '31', '21-30-21', '4E00')" );

			PreparedStatement uni = c.prepareStatement( "insert into unicode_data values (?, ?, ?, ?, null, ?, ?, ?)" );
			String[][] data = {
				{ "0041", "Lu", "0", null, null, "0061", null }, { "0045", "Lu", "0", null, null, "0065", null },
				{ "0061", "Ll", "0", null, "0041", null, "0041" }, { "0065", "Ll", "0", null, "0045", null, "0045" },
				{ "00C1", "Lu", "0", "0041 0301", null, "00E1", null }, { "00E1", "Ll", "0", "0061 0301", "00C1", null, "00C1" },
				{ "00E9", "Ll", "0", "0065 0301", null, null, null }, { "00E8", "Ll", "0", "0065 0300", null, null, null },
				{ "00EA", "Ll", "0", "0065 0302", null, null, null }, { "00EB", "Ll", "0", "0065 0308", null, null, null },
				{ "0300", "Mn", "230", null, null, null, null }, { "0301", "Mn", "230", null, null, null, null },
				{ "0302", "Mn", "230", null, null, null, null }, { "0308", "Mn", "230", null, null, null, null },
				{ "00B2", "No", "0", "<super> 0032", null, null, null }, { "FB01", "Ll", "0", "<compat> 0066 0069", null, null, null },
				{ "0958", "Lo", "0", "0915 093C", null, null, null }, { "093E", "Mc", "0", null, null, null, null },
				{ "FDFA", "So", "0", "<isolated> " + SALLALLAHOU, null, null, null } };
			for( String[] d : data )
			{
				for( int i = 0; i < 7; i++ )
					if( i == 2 )
						uni.setInt( 3, Integer.parseInt( d[2] ) );
					else
						uni.setString( i + 1, d[i] );
				uni.executeUpdate();
			}
			c.createStatement().execute( "insert into composition_exclusions values ('0958')" );
			c.createStatement().execute( "insert into marc_codepage_lookup values ('ASCII', 0, 0, '(B')" );
			c.createStatement().execute( "insert into marc_codepage_lookup values ('ANSEL', 1, 0, '$)1')" );
			c.createStatement().execute( "insert into marc_codepage_lookup values ('ISO5426', 0, 1, '02')" );
			c.createStatement().execute( "insert into KW_MAP values ('00C6', '0041 0045')" );
			c.createStatement().execute( "insert into KW_MAP values ('0026', '0061 006E 0064')" );
			c.createStatement().execute( "insert into KW_MAP values ('002D', null)" );
		}
	}

	/** the 18 code points of U+FDFA's compatibility map */
	private static final String SALLALLAHOU = "0635 0644 0649 0020 0627 0644 0644 0647 0020 0639 0644 064A 0647 0020 0648 0633 0644 0645";

	private static byte[] b( int... bytes )
	{
		byte[] out = new byte[bytes.length];
		for( int i = 0; i < bytes.length; i++ )
			out[i] = (byte)bytes[i];
		return out;
	}

	@Test( timeout = 60000 )
	public void usMarcBothWays()
	{
		UsMarcTranslator t = new UsMarcTranslator( null, null );
		assertEquals( "abc", t.marcToUcs2( "abc".getBytes() ) );
		// ANSEL acute before its base reads as the precomposed letter, and goes back before it
		assertEquals( "caf\u00E9", t.marcToUcs2( b( 'c', 'a', 'f', 0xE2, 'e' ) ) );
		assertArrayEquals( b( 'c', 'a', 'f', 0xE2, 'e' ), t.ucs2ToMarc( "caf\u00E9" ) );
		assertEquals( "\u00C6", t.marcToUcs2( b( 0xA5 ) ) );
		// two marks on one base, and a mark with no base left at the end
		assertEquals( "e\u0308\u0301", t.marcToUcs2( b( 0xE8, 0xE2, 'e' ) ).replace( "\u00EB", "e\u0308" ) );
		assertEquals( "a<U+0301>", t.marcToUcs2( b( 'a', 0xE2 ) ) );
		// <U+XXXX> text and an EACC character that ends the data
		assertEquals( "x\u4E01", t.marcToUcs2( "x<U+4E01>".getBytes() ) );
		assertEquals( "\u4E00", t.marcToUcs2( b( 0x1B, 0x24, 0x31, 0x21, 0x30, 0x21 ) ) );
		assertEquals( "\u4E00", new UsMarcTranslator( "$1", null ).marcToUcs2( b( 0x21, 0x30, 0x21 ) ) );
		// an unmapped byte is kept as a hex run, and the run goes back to the byte
		String run = t.marcToUcs2( b( 'a', 0xB0, 'b' ) );
		assertEquals( "a" + MarcInfo.MECCA_ESC_BEGIN + "B0" + MarcInfo.MECCA_ESC_END + "b", run );
		assertArrayEquals( b( 'a', 0xB0, 'b' ), t.ucs2ToMarc( run ) );
		assertEquals( "a<U+D800>", new String( t.ucs2ToMarc( "a\uD800" ), java.nio.charset.StandardCharsets.ISO_8859_1 ) );
		assertEquals( "abc", new UsMarcTranslator( t ).marcToUcs2( "abc".getBytes() ) );
		// the non-sort markers 0x88/0x89 are C1 controls both ways; 0x08/0x09 stay C0
		byte[] nonSort = b( 0x88, 'T', 'h', 'e', ' ', 0x89, 'c', 'a', 't', 0x08, 0x09 );
		assertEquals( "\u0088The \u0089cat\u0008\u0009", t.marcToUcs2( nonSort ) );
		assertArrayEquals( nonSort, t.ucs2ToMarc( t.marcToUcs2( nonSort ) ) );
	}

	@Test
	public void uniMarcConstructorsAndRoundTrip()
	{
		UniMarcTranslator dflt = new UniMarcTranslator();
		assertEquals( "\u00E9", dflt.marcToUcs2( b( 0xC2, 'e' ) ) );
		// AE is only in G2 ('P'), which takes the high half until the field end (1E) resets it
		String text = "\u00C6\u00E9\u001Eabc\u00E8";
		assertEquals( text, dflt.marcToUcs2( dflt.ucs2ToMarc( text ) ) );
		assertEquals( "abc", new UniMarcTranslator( dflt ).marcToUcs2( "abc".getBytes() ) );
		// the UNIMARC tables hold no EACC rows: an EACC character stays a hex run
		assertEquals( MarcInfo.MECCA_ESC_BEGIN + "1B 2A 31 1B 6E 21 30 21 0F" + MarcInfo.MECCA_ESC_END,
			dflt.marcToUcs2( b( 0x1B, 0x24, 0x31, 0x0F, 0x21, 0x30, 0x21 ) ) );
		// ESC $ F designates G0; F itself is not data
		assertEquals( "xab", new UniMarcTranslator( "(@", ")P" ).marcToUcs2( b( 'x', 0x1B, '$', 'S', 'a', 'b' ) ) );
		byte[] back = dflt.ucs2ToMarc( MarcInfo.MECCA_ESC_BEGIN + "1B 24 53 61" + MarcInfo.MECCA_ESC_END + "b" );
		assertFalse( new String( back, java.nio.charset.StandardCharsets.ISO_8859_1 ), new String( back, java.nio.charset.StandardCharsets.ISO_8859_1 ).contains( "S" ) );
		// an escape cut short at the end of the data is read as text
		assertEquals( "x\u001B(", dflt.marcToUcs2( b( 'x', 0x1B, '(' ) ) );
		assertEquals( "x\u001B$,", dflt.marcToUcs2( b( 'x', 0x1B, '$', ',' ) ) );
		// each source buffer keeps its own format: ESC s is a USMARC escape only
		MarcSrcBuffer us = new MarcSrcBuffer( new MarcInfo( false ), 0x42, 0x45, 0, 0, b( 0x1B, 's', 'a' ) );
		new MarcSrcBuffer( new MarcInfo( true ), 0x40, 0x4E, 0, 0, b( 'a' ) );
		assertEquals( 'a', us.get() & 0xFFFF );
		String tag100 = "                          0102";
		assertEquals( "\u00E9", new UniMarcTranslator( tag100 ).marcToUcs2( b( 0xC2, 'e' ) ) );
		assertEquals( "\u00E9", new UniMarcTranslator( "", dflt ).marcToUcs2( b( 0xC2, 'e' ) ) );
		assertEquals( "\u00E9", new UniMarcTranslator( "(@", "$)N" ).marcToUcs2( b( 0xC2, 'e' ) ) );
		byte[] nonSort = b( 0x88, 'T', 'h', 'e', ' ', 0x89, 'c', 'a', 't' );
		assertArrayEquals( nonSort, dflt.ucs2ToMarc( dflt.marcToUcs2( nonSort ) ) );
		assertEquals( "The cat", ZEncoding.getStringValue( nonSort, "UNIMARC", dflt ) );
	}

	@Test
	public void processWideTranslatorAndEncodings() throws Exception
	{
		CnvtMarc.init( null, null, 0 );
		assertFalse( CnvtMarc.isUnimarc() );
		assertEquals( "caf\u00E9", CnvtMarc.marcToUcs2( b( 'c', 'a', 'f', 0xE2, 'e' ) ) );
		assertArrayEquals( b( 0xE2, 'e' ), CnvtMarc.ucs2ToMarc( "\u00E9" ) );

		MarcTranslator marc = CnvtMarc.getTranslator();
		assertArrayEquals( b( 0xE2, 'e' ), ZEncoding.getByteValue( "\u00E9", "MARC21", marc ) );
		assertEquals( "\u00E9", ZEncoding.getStringValue( b( 0xE2, 'e' ), "MARC21", marc ) );
		assertEquals( "\u00E9", ZEncoding.getStringValue( b( 0xE9 ), "ANSI", marc ) );
		assertArrayEquals( b( 0x41 ), ZEncoding.getByteValue( "\u0141", "", marc ) );
		try( Connection c = admin() )
		{
			assertArrayEquals( new String[] { "(B", "$)1", null, null }, ZEncoding.getGCodes( c, "ASCII+ANSEL", false ) );
			assertEquals( "02", ZEncoding.getGCodes( c, "ISO5426", true )[0] );
		}
		MarcTranslator uni = ZEncoding.createMarcTranslator( true, new String[] { "01", "02", null, "x" } );
		assertEquals( "\u00E9", uni.marcToUcs2( b( 0xC2, 'e' ) ) );
		assertEquals( "\u00E9", ZEncoding.createMarcTranslator( false, new String[] { "(B", "$)R" } ).marcToUcs2( b( 0xE2, 'e' ) ) );
	}

	@Test
	public void unicodeNormalFormsAndFolds()
	{
		assertEquals( "e\u0301", FoldString.foldString( "NFD", "\u00E9" ) );
		assertEquals( "\u00E9", FoldString.foldString( "NFC", "e\u0301" ) );
		assertEquals( "\u0915\u093C", FoldString.foldString( "NFC", "\u0958" ) );
		assertEquals( "fi2", FoldString.foldString( "NFKD", "\uFB01\u00B2" ) );
		assertEquals( "fi\u00E1", FoldString.foldString( "NFKC", "\uFB01a\u0301" ) );
		assertEquals( "\u00C1", FoldString.foldString( FoldString.Map_Upper_Case, "\u00E1" ) );
		assertEquals( "abc", FoldString.foldString( "NFD", "abc" ) );
		// a spacing mark of class 0 stays after the mark before it
		assertEquals( "a\u0301\u093E", FoldString.foldString( "NFD", "a\u0301\u093E" ) );
		// a Hangul syllable's jamo go before the marks that follow it
		assertEquals( "\u1100\u1161\u0301", FoldString.foldString( "NFD", "\uAC00\u0301" ) );
		assertEquals( "\u1100\u1161\u11A8\u0301", FoldString.foldString( "NFKD", "\uAC01\u0301" ) );
		// a map longer than a unit, six times over
		StringBuilder map = new StringBuilder();
		for( String cp : SALLALLAHOU.split( " " ) )
			map.append( (char)Integer.parseInt( cp, 16 ) );
		String six = map.toString() + map + map + map + map + map;
		assertEquals( six, FoldString.foldString( "NFKD", "\uFDFA\uFDFA\uFDFA\uFDFA\uFDFA\uFDFA" ) );
	}

	@Test
	public void indexAndDisplayForms() throws Exception
	{
		CnvtMarc.init( null, null, 0 );
		String run = "x" + MarcInfo.MECCA_ESC_BEGIN + "B0" + MarcInfo.MECCA_ESC_END + "y";
		assertEquals( "xy", EpPrcssr.normalizeForIndex( new UsMarcTranslator( null, null ).marcToUcs2( b( 'x', 0xB0, 'y' ) ) ) );
		assertEquals( "a<U+00:9>bA", EpPrcssr.normalizeForIndex( "a<U+00:9>b<U+0041>" ) );
		char[] dst = new char[16];
		int n = EpPrcssr.normalizeForDisplay( run.toCharArray(), 0, run.length(), dst, 0 );
		assertEquals( "x\uFFFDy", new String( dst, 0, n ) );
		assertEquals( "a \u4E00 \u4E01 b", EpPrcssr.SimpleCjk( null, "a\u4E00\u4E01b", "" ) );
		try( Connection c = admin() )
		{
			assertEquals( "AE and co", EpPrcssr.mapOneToManyViaTableProcessor( c, "\u00C6 & co-", "KW_MAP,x" ) );
		}
	}

	@Test
	public void sortKeysForEachSequence()
	{
		// each sequence with two letters of its script: the longer key sorts before the later letter
		String[][] seqs = { { "0", "ab", "b" }, { "/C78", "\u0430\u0431", "\u0431" }, { "83", "\u03B1\u03B2", "\u03B2" } };
		for( String[] seq : seqs )
		{
			byte[] first = new byte[64], second = new byte[64];
			int n1 = SortWt.toSortWt( seq[0], false, seq[1].toCharArray(), 0, 2, first, 64 );
			int n2 = SortWt.toSortWt( seq[0], false, seq[2].toCharArray(), 0, 1, second, 64 );
			assertEquals( seq[0], Integer.parseInt( seq[0].replace( "/C", "" ) ), first[0] & 0xFF );
			assertTrue( seq[0], compare( first, n1, second, n2 ) < 0 );
		}
		// a long input is cut to the room in dst
		char[] longText = "abcdefghijklmnopqrstuvwxyz".toCharArray();
		byte[] small = new byte[17];
		assertTrue( SortWt.toSortWt( "0", false, longText, 0, longText.length, small, 17 ) <= 17 );
		// letters with two weights (Æ, æ) fill dst twice as fast, and are cut short too
		char[] twoWeights = "\u00C6sop \u00E6sop \u00E6sop \u00E6sop \u00E6sop \u00E6sop \u00E6sop".toCharArray();
		assertTrue( SortWt.toSortWt( "0", false, twoWeights, 0, twoWeights.length, new byte[64], 64 ) <= 64 );
	}

	private static int compare( byte[] a, int na, byte[] b, int nb )
	{
		for( int i = 0; i < Math.min( na, nb ); i++ )
			if( a[i] != b[i] )
				return ( a[i] & 0xFF ) - ( b[i] & 0xFF );
		return na - nb;
	}
}

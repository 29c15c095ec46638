/*
 * Tests file and runtime helpers on files under target/io-test: zip listing and extraction, a
 * line-joining tool driven from standard input, a line-hit profiler that writes fixed-size
 * records, named caches, log levels and switching the log file, and a thread base class that
 * counts its live threads by name. Tests that swap System.in or the log file name put them back in
 * finally blocks, so later tests see the usual setup.
 */
package com.quavilor.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class IoUtilTest
{
	/**
	 * Deletes depth first, because File.delete removes a directory only when it is empty;
	 * listFiles gives null for a plain file, which ends the recursion.
	 */
	private static void deleteTree( File f )
	{
		File[] children = f.listFiles();
		if( children != null )
			for( File child : children )
				deleteTree( child );
		f.delete();
	}

	private static File dir( String name ) throws Exception
	{
		// An existing directory is reused, so files from earlier runs may still be there.
		File d = new File( "target/io-test/" + name );
		d.mkdirs();
		return d;
	}

	@Test
	public void zipEntriesListedAndExtracted() throws Exception
	{
		File zip = new File( dir( "zip" ), "pack.zip" );
		try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( zip ) ) )
		{
			// The directory entry counts as an entry of its own, so three are listed.
			out.putNextEntry( new ZipEntry( "conf/" ) );
			out.putNextEntry( new ZipEntry( "conf/a.txt" ) );
			out.write( "alpha".getBytes() );
			out.putNextEntry( new ZipEntry( "b.txt" ) );
			out.write( "beta".getBytes() );
		}
		ArrayList entries = ZipExtract.getZipEntries( zip.getPath() );
		assertEquals( 3, entries.size() );
		assertEquals( "beta", new String( ZipExtract.extractSingleFile( zip.getPath(), "b.txt" ) ) );
		File to = dir( "zip/out" );
		// Entry paths keep their folders, so conf/a.txt lands under conf in the destination.
		ZipExtract.extractAllToDisk( zip.getPath(), to.getPath() + "/" );
		assertEquals( "alpha", new String( Files.readAllBytes( new File( to, "conf/a.txt" ).toPath() ) ) );
		ZipExtract.extractSingleFileToDisk( zip.getPath(), "conf/a.txt", dir( "zip/one" ).getPath() + "/" );
		assertTrue( new File( "target/io-test/zip/one/conf/a.txt" ).exists() );

		// an entry that climbs out of the destination is refused; the others are extracted
		File climbing = new File( dir( "zip" ), "climbing.zip" );
		try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( climbing ) ) )
		{
			out.putNextEntry( new ZipEntry( "../outside.txt" ) );
			out.write( "x".getBytes() );
			out.putNextEntry( new ZipEntry( "inside.txt" ) );
			out.write( "y".getBytes() );
		}
		// outside.txt is deleted first, so its absence after the call shows the entry was refused
		// and not that it was never written.
		File two = dir( "zip/two" ), outside = new File( "target/io-test/zip/outside.txt" );
		outside.delete();
		try
		{
			ZipExtract.extractAllToDisk( climbing.getPath(), two.getPath() + "/" );
			fail( "the climbing entry must be reported" );
		}
		catch( java.io.IOException expected )
		{
		}
		// The refusal does not stop the later entry: inside.txt is still written before the
		// exception reaches the caller.
		assertFalse( outside.exists() );
		assertTrue( new File( two, "inside.txt" ).exists() );
		try
		{
			ZipExtract.extractAllToDisk( new File( dir( "zip" ), "missing.zip" ).getPath(), two.getPath() + "/" );
			fail( "a missing archive must be reported" );
		}
		catch( java.io.IOException expected )
		{
		}
	}

	@Test
	public void removeCRJoinsLines() throws Exception
	{
		File in = new File( dir( "cr" ), "in.txt" ), out = new File( dir( "cr" ), "out.txt" );
		// Mixed CRLF and LF input: the tool reads the input and output paths as two lines from
		// standard input and drops both CR and LF, so all lines join.
		Files.write( in.toPath(), "one\r\ntwo\nthree\r\n".getBytes() );
		InputStream stdin = System.in;
		System.setIn( new ByteArrayInputStream( ( in.getPath() + "\n" + out.getPath() + "\n" ).getBytes() ) );
		try
		{
			RemoveCR.main( new String[0] );
		}
		finally
		{
			System.setIn( stdin );
		}
		assertEquals( "onetwothree", new String( Files.readAllBytes( out.toPath() ) ) );
	}

	@Test
	public void profilerCountsLineHits() throws Exception
	{
		// the main's scan stops at a class brace on its own line
		File src = new File( "d:/projects/webmt/ipac/ui/com/epixtech/jsp/searchjsp.java" );
		// The file is written at the fixed absolute path main scans, and the whole d: tree is
		// removed in finally.
		src.getParentFile().mkdirs();
		Files.write( src.toPath(), "public class searchjsp\n{\n}\n".getBytes() );
		try
		{
			Profiler.main( new String[0] );
		}
		finally
		{
			deleteTree( new File( "d:" ) );
		}

		File profile = new File( dir( "profile" ), "profile.out" );
		Files.write( profile.toPath(), new byte[64] );
		Profiler.profileFile = profile;
		Profiler.timeit( 3 );
		Profiler.timeit( 3 );
		Thread.sleep( 80 );
		Profiler.timeit( 3 );
		Profiler.timeit( 4 );
		// 8 bytes a line: count, then total milliseconds; neighbouring lines do not overlap
		try( RandomAccessFile raf = new RandomAccessFile( profile, "r" ) )
		{
			raf.seek( 24 );
			assertEquals( 3, raf.readInt() );
			assertTrue( raf.readInt() >= 80 );
			assertEquals( 1, raf.readInt() );
		}
	}

	@Test
	public void cachesAreClearedByGroupAndAll()
	{
		// Creating by name returns the same instance each time, even after clearing; the two-key
		// put stores a separate entry, and both keys count in getKeyList.
		XCache cache = XCache.createXCache( "IoUtilTest.cache" );
		assertSame( cache, XCache.createXCache( "IoUtilTest.cache" ) );
		cache.put( "k", "v" );
		cache.put( "primary", "value", "item" );
		assertEquals( "v", cache.get( "k" ) );
		assertEquals( "item", cache.get( "primary", "value" ) );
		assertEquals( 2, cache.getKeyList().length );
		// clearAllCaches leaves this named cache as it is, while clearAllGlobalCaches empties it.
		Cache.clearAllCaches();
		assertEquals( "v", cache.get( "k" ) );
		Cache.clearAllGlobalCaches();
		assertNull( cache.get( "k" ) );
		assertSame( cache, XCache.createXCache( "IoUtilTest.cache" ) );
	}

	@Test
	public void logWritesThroughTheConfiguredAppenders() throws Exception
	{
		// With the console threshold cleared the level still reads as i; with the threshold at
		// INFO after init, warnings are logged and debug messages are not.
		org.apache.log4j.AppenderSkeleton console = (org.apache.log4j.AppenderSkeleton)org.apache.log4j.Category.getRoot().getAppender( "CONSOLE" );
		console.setThreshold( null );
		assertEquals( 'i', Log.getLoggingLevel() );
		console.setThreshold( org.apache.log4j.Level.INFO );
		Log.init();
		assertEquals( 'i', Log.getLoggingLevel() );
		assertTrue( Log.isLogging( 'w' ) );
		assertFalse( Log.isLogging( 'd' ) );
		// The e message reaches the log file and the d message does not, even though s1 is listed
		// as a debug user when both are sent.
		File log = new File( Log.getLogFileName() );
		Log.addDebugUser( "s1" );
		assertTrue( Log.isDebugSession( "s1" ) );
		Log.msg( 'e', "IoUtilTest", "s1", "written to the file" );
		Log.msg( 'd', "IoUtilTest", "s1", "below the level" );
		Log.removeDebugUser( "s1" );
		assertFalse( Log.isDebugSession( "s1" ) );
		String text = new String( Files.readAllBytes( log.toPath() ) );
		assertTrue( text.contains( "written to the file" ) );
		assertFalse( text.contains( "below the level" ) );
		File other = new File( dir( "log" ), "switched.log" );
		// Switching returns true and sends later messages to the new file; finally switches back
		// so other tests keep writing to the usual file.
		assertTrue( Log.setLogFileName( other.getPath() ) );
		try
		{
			Log.msg( 'e', "IoUtilTest", "s1", "written to the new file" );
			assertTrue( new String( Files.readAllBytes( other.toPath() ) ).contains( "written to the new file" ) );
		}
		finally
		{
			Log.setLogFileName( log.getPath() );
		}
	}

	@Test
	public void threadCounterCountsRunningThreads() throws Exception
	{
		// gate works both ways: the thread signals that it is running, then waits up to 5 s for
		// the test to release it, so the count can be read while exactly one such thread is alive.
		final Object gate = new Object();
		final boolean[] running = { false };
		ThreadCounter t = new ThreadCounter()
		{
			public String getObjName() { return "IoUtilTest.thread"; }
			public boolean onThreadDeath() { return true; }
			public void runThread()
			{
				synchronized( gate )
				{
					running[0] = true;
					gate.notifyAll();
					try { gate.wait( 5000 ); } catch( InterruptedException e ) { }
				}
			}
		};
		assertTrue( t.isDaemon() );
		synchronized( gate )
		{
			t.start();
			while( !running[0] )
				gate.wait( 5000 );
			// m_refMap counts live threads under getObjName: 1 while runThread runs, and back to 0
			// once it has returned and the thread has been joined.
			assertEquals( Integer.valueOf( 1 ), ThreadCounter.m_refMap.get( "IoUtilTest.thread" ) );
			gate.notifyAll();
		}
		t.join( 5000 );
		assertEquals( Integer.valueOf( 0 ), ThreadCounter.m_refMap.get( "IoUtilTest.thread" ) );
	}
}

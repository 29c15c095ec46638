/*
 * Runs the HTTP client and the DNS request class against servers started inside each test. The
 * HTTP test serves an echo context and a redirecting context from the JDK HttpServer on a free
 * loopback port, then adds a raw socket that sends a chunked body missing its final chunk. The DNS
 * test binds UDP port 53 on loopback and lets answer, on its own thread, reply to four queries in
 * the order the main thread sends them, one DNSRequest per query type.
 */
package com.quavilor.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NetTest
{
	@Test
	public void httpClientGetsPostsAndValidates() throws Exception
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/echo", ex -> {
			// The echo is method, query and body joined by single spaces, so GET /echo?a=1 with no
			// body gives 'GET a=1 ' with a trailing space.
			byte[] body = ( ex.getRequestMethod() + " " + ex.getRequestURI().getQuery() + " "
				+ new String( ex.getRequestBody().readAllBytes() ) ).getBytes();
			ex.sendResponseHeaders( 200, body.length );
			try( OutputStream out = ex.getResponseBody() ) { out.write( body ); }
		} );
		server.createContext( "/old", ex -> {
			ex.getResponseHeaders().add( "Location", "/echo?moved=1" );
			// Length -1 means no body, so the 302 carries only the Location header.
			ex.sendResponseHeaders( 302, -1 );
			ex.close();
		} );
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			HttpClientResponse get = HTTPClient.loadURL( base + "/echo?a=1", "s", false );
			assertTrue( get.wasSuccessful() );
			assertEquals( "GET a=1 ", get.getResponse() );
			assertFalse( get.getWasRedirected() );
			// headers by position in the order sent
			assertNotNull( get.getHeaderByPos( 0 ) );

			// The cast selects the Properties overload; the expected 'POST null x=2' means x=2
			// arrived as the request body with no URI query.
			HttpClientResponse post = HTTPClient.postURL( base + "/echo?x=2", "s", false, (java.util.Properties)null );
			assertEquals( "POST null x=2", post.getResponse() );
			assertFalse( post.getWasRedirected() );

			// The client follows the 302, so the echo shows the moved=1 query from the Location
			// header.
			HttpClientResponse moved = HTTPClient.loadURL( base + "/old", "s", false );
			assertTrue( moved.getWasRedirected() );
			assertEquals( "GET moved=1 ", moved.getResponse() );

			assertTrue( HTTPClient.validateURL( base + "/echo?v=1", "s" ) );
			// No context matches /missing, so HttpServer answers 404 and validation gives false.
			assertFalse( HTTPClient.validateURL( base + "/missing", "s" ) );
			assertFalse( HTTPClient.loadURL( "nohost://x", "s", false ).wasSuccessful() );
			// a body cut short is no success
			java.net.ServerSocket cut = new java.net.ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) );
			// Sends one complete 3-byte chunk and closes without the terminating zero-length
			// chunk, so the body is cut short despite the 200 status.
			new Thread( () -> {
				try( java.net.ServerSocket s = cut; java.net.Socket c = s.accept() )
				{
					c.getInputStream().read( new byte[1024] );
					c.getOutputStream().write( "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\ncut\r\n".getBytes() );
				}
				catch( Exception e )
				{
				}
			} ).start();
			assertFalse( HTTPClient.loadURL( "http://127.0.0.1:" + cut.getLocalPort() + "/", "s", false ).wasSuccessful() );
		}
		finally
		{
			server.stop( 0 );
		}
	}

	/** Answers each query on 127.0.0.1:53 with one record of the asked type, and keeps the names asked. */
	private static List<String> answer( DatagramSocket socket, int count ) throws Exception
	{
		List<String> asked = new ArrayList<String>();
		for( int n = 0; n < count; n++ )
		{
			DatagramPacket p = new DatagramPacket( new byte[512], 512 );
			socket.receive( p );
			byte[] q = p.getData();
			// The question name starts after the 12-byte DNS header, as length-prefixed labels
			// ending in a zero byte.
			int end = 12;
			StringBuilder name = new StringBuilder();
			// For example.test: byte 12 is 7, so 'example.' is added and end moves to 20; byte 20
			// is 4, so 'test.' is added and end stops at 25, the zero byte.
			while( q[end] != 0 )
			{
				name.append( new String( q, end + 1, q[end] ) ).append( '.' );
				end += q[end] + 1;
			}
			asked.add( name.toString() );
			// Only the low byte of the two-byte type that follows the terminator is read.
			int type = q[end + 2];
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write( q, 0, 2 );
			r.write( new byte[] { (byte)0x81, (byte)0x80, 0, 1, 0, 1, 0, 0, 0, 0 } );
			// Copies the question from offset 12 through the name, its zero byte and the four type
			// and class bytes: 25 + 5 - 12 = 18 bytes for example.test.
			r.write( q, 12, end + 5 - 12 );
			r.write( new byte[] { (byte)0xC0, 12, 0, (byte)type, 0, 1, 0, 0, 1, 0 } );
			byte[] data;
			if( type == DNSRequest.QT_A )
				data = new byte[] { 10, 1, 2, 3 };
			else if( type == DNSRequest.QT_MX )
				data = new byte[] { 0, 5, 4, 'm', 'a', 'i', 'l', (byte)0xC0, 12 };
			else if( type == DNSRequest.QT_TXT )
				data = new byte[] { 5, 'h', 'e', 'l', 'l', 'o' };
			else
				data = new byte[] { 4, 'h', 'o', 's', 't', 0 };
			// The data length goes out as a zero high byte then data.length, which holds only
			// while the data stays under 256 bytes.
			r.write( 0 );
			r.write( data.length );
			r.write( data );
			socket.send( new DatagramPacket( r.toByteArray(), r.size(), p.getSocketAddress() ) );
		}
		return asked;
	}

	@Test
	public void dnsQueriesOfEachType() throws Exception
	{
		final DatagramSocket socket = new DatagramSocket( 53, InetAddress.getByName( "127.0.0.1" ) );
		final List<List<String>> asked = new ArrayList<List<String>>();
		// Answers exactly four queries, one per loop pass below; an exception ends it silently and
		// then shows up as a failed receive in the main thread.
		Thread responder = new Thread( () -> {
			try { asked.add( answer( socket, 4 ) ); } catch( Exception e ) { }
		} );
		responder.start();
		try
		{
			int[] types = { DNSRequest.QT_A, DNSRequest.QT_MX, DNSRequest.QT_TXT, DNSRequest.QT_PTR };
			String[] names = { "example.test", "example.test.", "example.test", "8.8.4.4" };
			String[] answers = { "10.1.2.3", "mail.example.test.", "hello", "host." };
			for( int i = 0; i < types.length; i++ )
			{
				DNSRequest dns = new DNSRequest( false, 5000 );
				dns.setMessage( names[i], types[i] );
				assertEquals( 0, dns.sendMessage( "127.0.0.1" ) );
				assertEquals( 0, dns.receiveMessage() );
				assertEquals( 1, dns.getNumberOfAnswers() );
				assertEquals( types[i], dns.getType( 0 ) );
				assertEquals( answers[i], dns.getAnswer( 0 ) );
				if( types[i] == DNSRequest.QT_MX )
					assertEquals( 5, dns.getMXPreference( 0 ) );
			}
			responder.join( 5000 );
			assertEquals( "4.4.8.8.in-addr.arpa.", asked.get( 0 ).get( 3 ) );
			// The name given with a trailing dot is asked as the same name, without an extra empty
			// label.
			assertEquals( "example.test.", asked.get( 0 ).get( 1 ) );
		}
		finally
		{
			socket.close();
		}
	}
}

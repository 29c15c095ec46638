package com.quavilor.util;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.quavilor.StandIn;
import com.quavilor.util.ejb.SMTPSessionEJBHome;

/** Mail to a GreenMail SMTP server on 127.0.0.1:25; the tests that start Sender threads run last. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MailTest
{
	/**
	 * Static because the class-level start and stop share it; tests that stop it assign a new
	 * server here.
	 */
	private static GreenMail smtp;

	@BeforeClass
	public static void start() throws Exception
	{
		StandIn.start();
		smtp = new GreenMail( new ServerSetup( 25, "127.0.0.1", "smtp" ) );
		smtp.start();
	}

	@AfterClass
	public static void stop()
	{
		smtp.stop();
	}

	@Before
	public void clear() throws Exception
	{
		// Drains the shared queue, so messages left by an earlier test do not count toward
		// getNumMessagesWaiting.
		smtp.purgeEmailFromAllMailboxes();
		while( MessageStore.getNextMessage() != null )
			;
	}

	private static MailMessage message( String subject, String... to ) throws Exception
	{
		// Recipients go into a modifiable ArrayList, because a successful send removes each
		// delivered address from the list.
		return new MailMessage( "sender@mail.example", "Sender", new ArrayList( Arrays.asList( to ) ), subject, "Body of " + subject, "text/plain" );
	}

	private static MimeMessage[] received( int count ) throws Exception
	{
		// Waits up to 30 s for count messages, so a late delivery fails the assertion instead of
		// giving a short array.
		assertTrue( "mail arrived", smtp.waitForIncomingEmail( 30000, count ) );
		return smtp.getReceivedMessages();
	}

	/** Stops the server once the last sender has read its replies to "." and QUIT. */
	private static void stopSmtp() throws Exception
	{
		Thread.sleep( 1000 );
		smtp.stop();
	}

	/**
	 * One SMTP session on a local port: the greeting comes in two packets, each reply comes after a
	 * pause longer than the sender's poll, and the message is refused.
	 */
	private static int refusingServer() throws Exception
	{
		// Port 0 picks a free port and backlog 1 allows the single session; try-with-resources
		// closes both sockets when the session ends.
		ServerSocket server = new ServerSocket( 0, 1, InetAddress.getByName( "127.0.0.1" ) );
		new Thread( () -> {
			try( ServerSocket s = server; Socket c = s.accept() )
			{
				OutputStream out = c.getOutputStream();
				BufferedReader in = new BufferedReader( new InputStreamReader( c.getInputStream() ) );
				out.write( "220-mail.example\r\n".getBytes() );
				out.flush();
				Thread.sleep( 300 );
				out.write( "220 ready\r\n".getBytes() );
				out.flush();
				// While data is true, lines are swallowed until the lone dot, which gets 550; data
				// is then recomputed from that dot line and goes back to false.
				boolean data = false;
				for( String line; ( line = in.readLine() ) != null; )
				{
					if( data && !line.equals( "." ) )
						continue;
					// The replies run: 550 after the message body, 354 to DATA, 221 to QUIT, and
					// 250 to every other command, such as HELO, MAIL or RCPT.
					String reply = data ? "550 refused" : line.startsWith( "DATA" ) ? "354 go on" : line.startsWith( "QUIT" ) ? "221 bye" : "250 ok";
					data = line.startsWith( "DATA" );
					Thread.sleep( 300 );
					out.write( ( reply + "\r\n" ).getBytes() );
					out.flush();
				}
			}
			catch( Exception e )
			{
			}
		} ).start();
		return server.getLocalPort();
	}

	@Test
	public void a_emailerSendsWithAndWithoutAttachments() throws Exception
	{
		new EMailer().sendMail( "127.0.0.1", "from@mail.example", "From", new String[] { "to@mail.example" }, "Plain", "Hello" );
		MimeMessage plain = received( 1 )[0];
		assertEquals( "Plain", plain.getSubject() );
		assertEquals( "Hello", GreenMailUtil.getBody( plain ).trim() );

		smtp.purgeEmailFromAllMailboxes();
		File file = new File( "target/mail-attachment.txt" );
		Files.write( file.toPath(), "attached text".getBytes() );
		Vector attach = new Vector();
		attach.add( file );
		new EMailer().sendWithAttachments( "127.0.0.1", "from@mail.example", "From", new String[] { "to@mail.example" }, "Files", "See file", attach );
		String raw = GreenMailUtil.getWholeMessage( received( 1 )[0] );
		assertTrue( raw, raw.contains( "mail-attachment.txt" ) && raw.contains( "attached text" ) );

		smtp.purgeEmailFromAllMailboxes();
		// The overload with a content type sends the body as text/html and still attaches the
		// file.
		new EMailer().sendWithAttachments( "127.0.0.1", "from@mail.example", "From", new String[] { "to@mail.example" }, "Html", "<b>See file</b>", attach, "text/html" );
		raw = GreenMailUtil.getWholeMessage( received( 1 )[0] );
		assertTrue( raw, raw.contains( "Content-Type: text/html" ) && raw.contains( "attached text" ) );

		// A missing file in the attachment list makes the send throw IOException instead of
		// skipping the file.
		attach.add( new File( "target/no-such-attachment.txt" ) );
		try
		{
			new EMailer().sendWithAttachments( "127.0.0.1", "from@mail.example", "From", new String[] { "to@mail.example" }, "Missing", "See file", attach );
			fail( "a missing attachment must be reported" );
		}
		catch( java.io.IOException expected )
		{
		}
	}

	@Test
	public void b_senderDeliversToEachRecipient() throws Exception
	{
		MailMessage mail = message( "Two", "one@mail.example", "two@mail.example" );
		// A full success returns true, removes every delivered recipient from the list and leaves
		// nothing queued for retry.
		assertTrue( new Sender().sendMessage( mail ) );
		MimeMessage[] got = received( 2 );
		assertEquals( 2, got.length );
		assertEquals( "Two", got[0].getSubject() );
		assertTrue( mail.getReceipients().isEmpty() );
		assertEquals( 0, MessageStore.getNumMessagesWaiting() );

		// the same address twice gets the mail twice
		smtp.purgeEmailFromAllMailboxes();
		assertTrue( new Sender().sendMessage( message( "Twice", "d@mail.example", "d@mail.example" ) ) );
		assertEquals( 2, received( 2 ).length );

		// with attachments an empty content type is text/plain; a file gone later gives no bytes
		File file = new File( "target/mail-attached-once.txt" );
		Files.write( file.toPath(), "once".getBytes() );
		// The content type is empty here; because the bytes are built on each call, the same
		// message gives null once its file has been deleted.
		MailMessage withFile = new MailMessage( "sender@mail.example", "Sender", new ArrayList( Arrays.asList( "f@mail.example" ) ),
			"File", "See file", "", new ArrayList( Arrays.asList( file ) ) );
		assertTrue( withFile.getByteArrayOutputStream().toString().contains( "text/plain" ) );
		file.delete();
		assertNull( withFile.getByteArrayOutputStream() );
	}

	@Test
	public void c_failedRecipientsStayForTheRetries() throws Exception
	{
		// Port 1 refuses connections, so every attempt fails: both recipients stay, numTries
		// counts up, and the message goes back in the queue after attempts 1 to 3 but not after
		// the fourth; each pass takes it out again.
		System.setProperty( "quavilor.smtp.port", "1" );
		try
		{
			Sender sender = new Sender();
			MailMessage mail = message( "Closed", "one@mail.example", "two@mail.example" );
			for( int attempt = 1; attempt <= 4; attempt++ )
			{
				assertFalse( sender.sendMessage( mail ) );
				assertEquals( 2, mail.getReceipients().size() );
				assertEquals( attempt, mail.numTries() );
				assertEquals( attempt <= 3 ? 1 : 0, MessageStore.getNumMessagesWaiting() );
				MessageStore.getNextMessage();
			}
		}
		finally
		{
			System.setProperty( "quavilor.smtp.port", "25" );
		}

		// a reply split over packets is read whole, so the refusal of the message is seen
		System.setProperty( "quavilor.smtp.port", String.valueOf( refusingServer() ) );
		try
		{
			// A message refused after its body makes sendMessage return false.
			assertFalse( new Sender().sendMessage( message( "Refused", "one@mail.example" ) ) );
		}
		finally
		{
			System.setProperty( "quavilor.smtp.port", "25" );
		}
	}

	@Test
	public void d_queueIsSavedAndReloaded() throws Exception
	{
		// Any saved queue is deleted first, so the wait below sees only this test's file; the
		// serialize timer property is set to 100 before the manager starts.
		File saved = new File( "emailmessages.msg" );
		saved.delete();
		System.setProperty( "quavilor.smtp.serialize.timer", "100" );
		MessageStoreManager manager = new MessageStoreManager();
		manager.start();
		NonSerializableFactory.rebind( "MessageStoreManager", manager );
		MessageStore.postMessage( message( "Saved", "one@mail.example" ) );
		for( int i = 0; i < 100 && !saved.exists(); i++ )
			Thread.sleep( 100 );
		// The extra pause lets the write finish; setting m_messages to null drops the queue held
		// in memory, so the count and subject below come from the saved file.
		Thread.sleep( 300 );
		MessageStore.m_messages = null;
		assertEquals( 1, MessageStore.getNumMessagesWaiting() );
		assertEquals( "Saved", MessageStore.getNextMessage().getSubject() );
	}

	@Test
	public void e_jmsQueueAndSessionBeanDeliver() throws Exception
	{
		// a first send while the queue is not bound fails alone; the timer goes on
		InitialContext naming = new InitialContext();
		Object queue = naming.lookup( "queue/SMTPMessageDrivenEJBBean" );
		naming.unbind( "queue/SMTPMessageDrivenEJBBean" );
		ScheduledMailMessage.sendMessage( message( "Unbound", "q@mail.example" ) );
		Thread.sleep( 500 );
		naming.bind( "queue/SMTPMessageDrivenEJBBean", queue );
		ScheduledMailMessage.sendMessage( message( "Queued", "q@mail.example" ) );
		assertEquals( "Queued", received( 1 )[0].getSubject() );

		smtp.purgeEmailFromAllMailboxes();
		long start = System.currentTimeMillis();
		// The second argument is a delay in seconds, so delivery takes at least 2000 ms.
		ScheduledMailMessage.sendMessage( message( "Delayed", "q@mail.example" ), 2 );
		assertEquals( "Delayed", received( 1 )[0].getSubject() );
		assertTrue( System.currentTimeMillis() - start >= 2000 );

		smtp.purgeEmailFromAllMailboxes();
		// The session bean's postMessage delivers a message with an attachment, and the raw text
		// shows the subject, file name and contents.
		SMTPSessionEJBHome home = (SMTPSessionEJBHome)PortableRemoteObject.narrow(
			new InitialContext().lookup( "SMTPSessionEJB" ), SMTPSessionEJBHome.class );
		File file = new File( "target/posted-attachment.txt" );
		Files.write( file.toPath(), "posted text".getBytes() );
		home.create().postMessage( new MailMessage( "sender@mail.example", "Sender", new ArrayList( Arrays.asList( "p@mail.example" ) ),
			"Posted", "See file", "text/plain", new ArrayList( Arrays.asList( file ) ) ) );
		String raw = GreenMailUtil.getWholeMessage( received( 1 )[0] );
		assertTrue( raw, raw.contains( "Subject: Posted" ) && raw.contains( "posted-attachment.txt" ) && raw.contains( "posted text" ) );

		// with the server down the bean's attempt fails, and it queues the mail again for 15 seconds
		// later, past the retry time
		stopSmtp();
		ScheduledMailMessage.sendMessage( message( "Retried", "r@mail.example" ) );
		Thread.sleep( 3000 );
		// A new server on the same port replaces the stopped one, started after the first attempt
		// has failed, so this arrival comes from the later retry.
		smtp = new GreenMail( new ServerSetup( 25, "127.0.0.1", "smtp" ) );
		smtp.start();
		assertEquals( "Retried", received( 1 )[0].getSubject() );
	}

	@Test
	public void e_senderThreadWaitsTheRetryTime() throws Exception
	{
		// the retry time is 2 seconds (StandIn)
		stopSmtp();
		new Sender().start();
		MailMessage mail = message( "Later", "later@mail.example" );
		long posted = System.currentTimeMillis();
		MessageStore.postMessage( mail );
		Thread.sleep( 1000 );
		// refused before DATA, it is not tried again before the retry time
		assertEquals( 1, mail.numTries() );
		smtp = new GreenMail( new ServerSetup( 25, "127.0.0.1", "smtp" ) );
		smtp.start();
		assertEquals( "Later", received( 1 )[0].getSubject() );
		// An arrival at least 2000 ms after posting shows the Sender held the message for the
		// retry time before trying again.
		assertTrue( System.currentTimeMillis() - posted >= 2000 );
	}

	@Test
	public void f_backgroundSenderAndTestClient() throws Exception
	{
		new Sender().start();
		MessageStore.postMessage( message( "Background", "bg@mail.example" ) );
		assertEquals( "Background", received( 1 )[0].getSubject() );

		smtp.purgeEmailFromAllMailboxes();
		// The received messages are read without waiting, so the test client's main must have
		// delivered its message before it returns.
		SMTPTestClient.main( new String[0] );
		MimeMessage test = smtp.getReceivedMessages()[0];
		assertEquals( "Test message", test.getSubject() );
		assertEquals( "recipient@mail.example", test.getAllRecipients()[0].toString() );
	}
}

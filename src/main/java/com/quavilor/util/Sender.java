package com.quavilor.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Sends queued mail messages to SMTP servers.
 */
public final class Sender extends ThreadCounter {
	/** Milliseconds to wait for remote SMTP server to respond to commands */
	private static final int RECV_TIMEOUT = 500;

	/** port of the remote SMTP server */
	private int CONFIG_SMTPPORT = Integer.parseInt(System.getProperty(
			"quavilor.smtp.port", "25"));
	/**
	 * time to wait before retrying to send eMails after unsuccessful delivery
	 * attempt
	 */
	private int CONFIG_RETRYTIME = Integer.parseInt(System.getProperty(
			"quavilor.smtp.retrytime", "900000"));
	private int CONFIG_SLEEP = Integer.parseInt(System.getProperty(
			"quavilor.smtp.rest.interval", "5000"));

	InetAddress me;

	/**
	 * Polls for the reply instead of blocking. After 17 empty polls it throws. At the default 5000
	 * ms sleep that is about 85 s per command.
	 */
	private final String getServerReply(final DataInputStream input,
			final String errorPrefix) throws Exception {
		String serveResponse = null;
		String moreResponse = null;
		int waiting = 0;
		do {
			try {
				// available() may be 0, giving an empty array. readFully then returns at once, and
				// the length check below treats that as no data yet.
				final byte b[] = new byte[input.available()];
				input.readFully(b);
                if (b.length == 0) {
                    throw new IOException();
                }
				serveResponse = new String(b);
			} catch (final IOException iox) {
                serveResponse = null;
                // This sleep uses the same interval as the idle pause in runThread, so changing
                // the property affects both.
                this.sleep(CONFIG_SLEEP);
			}

			if (waiting > 15) {
				throw new Exception(errorPrefix + "No Response from Remote SMTP Server");
			}
			waiting++;
		} while (serveResponse == null);

		// collect any further lines of a multi-line reply
		boolean finished = false;
		// Appends the bytes already waiting, and waits for more while the reply's last line is
		// incomplete or a "xyz-" continuation, so no line of it is left for the next command.
		do {
			try {
				final byte b[] = new byte[input.available()];
				input.readFully(b);
				moreResponse = new String(b);
			} catch (final IOException iox) {
				moreResponse = null;
			}
			if (moreResponse != null && !(moreResponse.equals(""))) {
				serveResponse += "\n" + moreResponse;
			} else if (!isReplyComplete(serveResponse) && waiting++ <= 15) {
				this.sleep(CONFIG_SLEEP);
			} else {
				finished = true;
			}
		} while (!finished);

		// Only the first digit is checked. 2xx and 3xx pass (354 after DATA is needed), and
		// anything else throws with errorPrefix in front. The response is never empty here because
		// an empty read is retried above.
		if (serveResponse.length() > 0 && serveResponse.charAt(0) != '2' && serveResponse.charAt(0) != '3') {
			throw new Exception(errorPrefix + serveResponse);
		} else {
			Thread.sleep(25);
			return serveResponse;
		}

	}

	/**
	 * A reply is complete when it ends with a line break and its last line is not a "xyz-"
	 * continuation line.
	 */
	private static boolean isReplyComplete(final String reply) {
		if (!reply.endsWith("\n")) {
			return false;
		}
		final String last = reply.substring(reply.lastIndexOf('\n', reply.length() - 2) + 1);
		return last.length() < 4 || last.charAt(3) != '-';
	}

    /**
     * read data from stream into buffer
     * @param in {@link InputStream} for reading
     * @return {@link byte[]} buffer containing the message
     * @throws IOException
     */
    public static byte[] read(InputStream in) throws IOException {
        final BufferedInputStream bis = new BufferedInputStream(in);
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];

        // Stops on -1 at end of stream and also on a 0-byte read.
        for (int length = 0; (length = bis.read(buffer)) > 0; ) {
            bos.write(buffer, 0, length);
        }
        bos.flush();

        try {
            bos.close();
        } catch (final Exception e) {
            Log.msg('e', "Sender", "FORCE", "Error closing output stream: "
                    + e.getMessage());
        }
        return bos.toByteArray();
    }

	public String getObjName() {
		return "com.quavilor.util.Sender";
	}

	private String getDomainFromAddress(final String EmailAddress) {
		final StringTokenizer tokenizer = new StringTokenizer(EmailAddress, "@>;");
		String DomainOnly = tokenizer.nextToken();
		DomainOnly = tokenizer.nextToken();
		return DomainOnly;
	}

	/**
	 * This method is called after the transporter thread was stopped. It
	 * restarts the sending loop.
	 * 
	 * @return always <code>true</code>
	 */
	public final boolean onThreadDeath() {
		// Reruns the sending loop on the calling thread, so this call returns only when runThread
		// ends.
		this.runThread();
		return true;
	}

	/**
	 * forward mail message to smtp server
	 * 
	 * @param mail
	 *            {@link MailMessage} to be delivered
	 * @throws IOException
	 * @throws Exception
	 * @return <code>true</code> if {@link MailMessage} has been fully delivered
	 */
	public final boolean sendMessage(final MailMessage mail) throws IOException,
			Exception {
		// This list is changed in place. Delivered receivers and receivers with no resolvable server
		// are removed, so a re-queued message keeps only the receivers still to be tried.
		final ArrayList receivers = mail.getReceipients();
		// Captured before any removals and compared with totalSent at the end.
		final int numReceivers = receivers.size();
		if (numReceivers == 0) {
			return false;
		}

		String[] availableMXServers;
		final String message = mail.getMessage();
		Log.msg('d', "Sender", "FORCE", "Msg  : --> send msg " + message);
		final String sender = "<" + mail.getFromAddress() + ">";
		// HELO announces the sender's domain, not the local host name.
		final String host = getDomainFromAddress(mail.getFromAddress());
		final Iterator iterator = receivers.iterator();
		final boolean sendMsgAnonymous = false;
		int totalSent = 0;
		boolean completelyDelivered = false;
		while (iterator.hasNext()) {
			final String currentReceiver = (String) iterator.next();
			int retrycounter = 0;
			boolean delivered = false;
			int currentServer = 0;
			availableMXServers = null;

			/**
			 * if a fixed smtp relay host is configured we don't need to deal
			 * with MX DNS queries
			 */
			final String SMTPRelay = System.getProperty(
					"quavilor.smtp.relay", "");
			final String receiverDomain = getDomainFromAddress(currentReceiver);
			// An empty relay property means each receiver's MX records are looked up.
			if (SMTPRelay.length() == 0) {
				availableMXServers = this.getDNSRecords(receiverDomain, "MX");
			} else {
				availableMXServers = new String[] { SMTPRelay };
			}

			// no MX server??? Lookup on A :D
			if (availableMXServers == null || availableMXServers.length == 0) {
				availableMXServers = this.getDNSRecords(receiverDomain, "A");
				if (availableMXServers == null || availableMXServers.length == 0) {
					Log.msg('e', "Sender", "FORCE", "Unable to determine mail exchange server for "
							+ currentReceiver);
					Log
							.msg(
									'i', "Sender", "FORCE",
									"Set epixtech.dns.server system property.");
					// Dropped without retry and not counted in totalSent, so the message is
					// reported as incomplete.
					iterator.remove(); // no retry
					continue;
				}
			}

			// Each server is tried at most once per receiver. currentServer advances in the
			// finally block whether or not the attempt failed.
			while (delivered == false && currentServer < availableMXServers.length) {
				Socket socket = null;
				InternalDataOutputStream serverOutput = null;
				DataInputStream serverInput = null;
				try {
					/**
					 * Connect to the next mail server at the configured SMTP
					 * port
					 */
					socket = new Socket(availableMXServers[currentServer],
							this.CONFIG_SMTPPORT);

                    // Set timeout
                    socket.setSoTimeout(RECV_TIMEOUT);

					Log
							.msg(
									'd', "Sender", "FORCE",
									"-------------------------------------------------");
					Log.msg('d', "Sender", "FORCE", "Receiver: " + currentReceiver
							+ " via Mailserver : "
							+ availableMXServers[currentServer]);

					// open streams
					serverOutput = new InternalDataOutputStream(socket
							.getOutputStream());
					serverInput = new DataInputStream(socket.getInputStream());

					// read open response code to see what kind of mail server
					// we talk to
					Log.msg('d', "Sender", "FORCE", "Send          : --> OPEN cmd send");
					// The server speaks first. Its greeting must be read before HELO, or every
					// later reply would be read one command late.
					final String greeting = this.getServerReply(serverInput,
							"Error from OPEN cmd: ");
					// The first token of the greeting is only logged.
					final StringTokenizer tokenizer = new StringTokenizer(greeting, " ");
					String replyCode = null;
					try {
						replyCode = tokenizer.nextToken();
						Log.msg('d', "Sender", "FORCE", "Open response: " + replyCode);
					} catch (final Exception e) {
						replyCode = "NoHost";
					}

					// getServerReply checks if server-response is 2xx or 3xx
					// state

					serverOutput.writeBytesln("HELO " + host);
					serverOutput.flush();
					Log.msg('d', "Sender", "FORCE", "Send          : --> HELO " + host);
					this.getServerReply(serverInput, "Error from HELO cmd: ");

					serverOutput
							.writeBytesln("MAIL FROM: "
									+ (sendMsgAnonymous ? "\"John Doe\" <jdoe@mail.example>"
											: sender));
					serverOutput.flush();
					Log.msg('d', "Sender", "FORCE", "Send          : --> MAIL FROM: "
							+ sender);
					this.getServerReply(serverInput, "Error from MAIL FROM cmd: ");

					serverOutput.writeBytesln("RCPT TO: <" + currentReceiver
							+ ">");
					serverOutput.flush();
					Log.msg('d', "Sender", "FORCE", "Send          : --> RCPT TO: "
							+ currentReceiver);
					this.getServerReply(serverInput, "Error from RCPT TO cmd: ");

					serverOutput.writeBytesln("DATA");
					serverOutput.flush();
					Log.msg('d', "Sender", "FORCE", "Send          : --> DATA cmd send");
					this.getServerReply(serverInput, "Error from DATA cmd: ");

					// read message data in array and write it in one chunk to
					// the server
					final ByteArrayOutputStream output = mail.getByteArrayOutputStream();
					if (output == null) {
						throw new Exception("Mail message was empty.");
					}
					serverOutput.writeBytesln(output.toByteArray());
					Log.msg('d', "Sender", "FORCE", "Send          : --> DATA send");

					// A line holding only "." ends the DATA section. The reply that follows says
					// whether the server accepted the message.
					serverOutput.writeBytesln(".");
					serverOutput.flush();
					Log.msg('d', "Sender", "FORCE", "Send          : --> . cmd send");

					// will check for problems
					this.getServerReply(serverInput, "Error from . cmd: ");

					// Once "." has been accepted the message counts as delivered, so a QUIT
					// failure is only logged.
					try {
						serverOutput.writeBytesln("QUIT");
						serverOutput.flush();
						Log.msg('d', "Sender", "FORCE", "Send           : --> QUIT cmd send");
						this.getServerReply(serverInput, "Error from QUIT cmd: ");
					} catch (final Exception e) {
						Log.printStackTrace('d', "Sender", "FORCE", e);
					}

					delivered = true; // no exception, no problem, sucessful
										// delivered
					totalSent++;
					try {
						iterator.remove();
					} catch (final Exception e) {
						Log.printStackTrace('d', "Sender", "FORCE", e);
					}

					Log.msg('d', "Sender", "FORCE", "E-Mail delivery OK");

				} catch (final NoRouteToHostException nr) {
					retrycounter++;
					Log.msg('d', "Sender", "FORCE", "No route to host "
							+ availableMXServers[currentServer] + ". "
							+ nr.getMessage());
				} catch (final ConnectException ce) {
					retrycounter++;
					Log.msg('d', "Sender", "FORCE", "Connection failed to "
							+ availableMXServers[currentServer] + ". "
							+ ce.getMessage());

				} catch (final Exception t) {
					Log.printStackTrace(t);
					retrycounter++;
					Log.msg('d', "Sender", "FORCE", "E-Mail delivering FAILED");
					Log.msg('w', "Sender", "FORCE", t.getMessage());
					Log.printStackTrace('d', "Sender", "FORCE", t);
				} finally {
					try {
						if (serverInput != null) {
							serverInput.close();
						}
					} catch (final Exception e) {
					}
					try {
						if (serverOutput != null) {
							serverOutput.flush();
							serverOutput.close();
						}
					} catch (final Exception e) {
					}
					try {
						if (socket != null) {
							socket.close();
						}
					} catch (final Exception e) {
					}
					currentServer++;
				}

			}

			// a receiver is removed, through the iterator, only once its mail was sent
		}

		// Example: 3 receivers with 2 delivered gives "2 of 3" and the message is re-posted.
		if (totalSent == numReceivers) { // all ok, message completely delivered
			Log.msg('i', "Sender", "FORCE", "Email messages successfully sent");
			completelyDelivered = true;
		} else { // problems during delivery detected
			Log.msg('i', "Sender", "FORCE", totalSent + " of " + numReceivers
					+ " email messages successfully sent");
			completelyDelivered = false;
			// Re-posting depends on MailMessage.numTries(). Past that limit the message is dropped
			// from the queue.
			mail.incrementTries();
			if (mail.numTries() <= 3) {
				MessageStore.postMessage(mail);
			}
		}
		return completelyDelivered;
	}

	/**
	 * get DNS MX records from DNS-Server
	 * 
	 * this method queries the configured DNS server for the requested record
	 * type
	 * 
	 * @param receiverDomain
	 *            mail domain to search for DNS records
	 * @param type
	 *            mail record type : 'MX' or 'A'
	 * 
	 * @return {@link String[]} of all mailservers according to TYPE
	 */
	private final String[] getDNSRecords(final String receiverDomain, final String type) {
		// Returns null if the lookup fails or finds no records. Callers treat null and an empty
		// array alike.
		String[] availableServers = null;
		try {

			final DirContext ictx = new InitialDirContext();

			final Attributes attrs = ictx.getAttributes("dns:/" + receiverDomain,
					new String[] { type });

			if (attrs.size() > 0) {
				final NamingEnumeration ne = attrs.getIDs();
				while (ne.hasMore()) {
					final String attId = (String) ne.next();
					final Attribute att = attrs.get(attId);
					availableServers = new String[att.size()];

					// Servers keep the order the DNS returned. For MX values such as "10
					// mx.example.org" the priority token is discarded. A-record values have one
					// token and are kept whole.
					for (int i = att.size() - 1; i >= 0; i--) {
						final String address = (String) att.get(i);
						final StringTokenizer st = new StringTokenizer(address);
						if (st.countTokens() == 2) {
							st.nextToken(); // Priority im MX-Record
						}
						availableServers[i] = st.nextToken();
					}
				}
			}
		} catch (final Throwable t) {
			Log.msg('d', "Sender", "FORCE", "Unable to lookup '" + type
					+ "' type record for domain '" + receiverDomain + "'");

		}
		return availableServers;
	}

	/**
	 * check if {@link MailMessage} is due for a delivery attempt
	 * 
	 * @param mail
	 *            {@link MailMessage} to check for being delivered
	 * @return <code>true</code> if the mail has never been tried or the retry
	 *         time has passed since the last attempt
	 */
	public boolean doSend(MailMessage mail) {
		if (mail != null) {
			final long lastTry = mail.lastSendTry();
			// 0 means never tried. The default retry time of 900000 ms is 15 minutes.
			if (lastTry == 0
					|| System.currentTimeMillis() - lastTry > this.CONFIG_RETRYTIME) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Messages never expire.
	 * 
	 * @param mail
	 *            Message
	 * @return always <code>false</code>
	 */
	public boolean hasExpired(MailMessage mail) {
		return false;
	}

	public void runThread() {
		try {

			// Makes sure one MessageStoreManager is registered. Lookup or start failures are
			// ignored and sending still starts.
			try {
				MessageStoreManager msm = null;
				msm = (MessageStoreManager) NonSerializableFactory.lookup("MessageStoreManager");
				if (msm == null) {
					msm = new MessageStoreManager();
					msm.start();
					NonSerializableFactory.rebind("MessageStoreManager", msm);
				}
			} catch (Exception e) {

			}

			Log.msg('i', "Sender", "FORCE", "SMTP Service started");
			while (true) {
				try {
					MailMessage mail;
					mail = MessageStore.getNextMessage();
					boolean sendNow;
					sendNow = this.doSend(mail);
					if (!sendNow) {
						if (mail != null) {
							// A message that is not yet due goes back to the store.
							MessageStore.postMessage(mail);
						}
					}
					// Sends until the store is empty or the next message is not yet due, then
					// sleeps.
					while (mail != null && sendNow) {
						// The result is ignored because sendMessage re-posts incomplete messages
						// itself.
						this.sendMessage(mail);
						mail = MessageStore.getNextMessage();
						sendNow = this.doSend(mail);
						if (!sendNow) {
							if (mail != null) {
								MessageStore.postMessage(mail);
							}
						}
					}
					this.sleep(this.CONFIG_SLEEP);
				} catch (final Throwable exception) {
					Log
							.printStackTrace(exception);
				}
			}
		} catch (final Throwable e) {
			Log.printStackTrace(e);
		} finally {
			Log
					.msg('e', "SMTPSender", "FORCE",
							"SMTP Sender has stopped");
		}
	}

}

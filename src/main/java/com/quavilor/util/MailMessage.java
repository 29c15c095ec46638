package com.quavilor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class MailMessage implements Serializable {

    /**
     * Set each time the message bytes are rebuilt, which is the time of the last send attempt.
     */
    private long lastTry = 0;
    /**
     * This field is transient, so messages restored by MessageStore have no bytes until
     * getByteArrayOutputStream rebuilds them.
     */
    private transient ByteArrayOutputStream m_byteArrayOutputStream = null;
    private String m_fromAddress = "";
    private String m_fromName = "";
    private boolean m_hasAttachments = false;
    private int tries = 0;
    private ArrayList m_attachments;
    private String m_contentType;

    private String m_message;

    private String m_subject;

    private ArrayList m_to;

    public MailMessage(
            String from,
            String fromName,
            ArrayList to,
            String subject,
            String message,
            String contentType)
    throws IOException, AddressException, MessagingException
    {
        m_fromAddress = from;
        m_fromName = fromName;
        m_to = to;

        try {
          // If subject is null, the exception is swallowed and m_subject stays null.
          byte b[] = new byte[subject.length()];
          b = subject.getBytes("utf-8");

          m_subject = subject;

        } catch (Exception e) {
          e.toString();
        }

        m_message = message;
        m_contentType = contentType;

    }

    public MailMessage(
            String from,
            String fromName,
            ArrayList to,
            String subject,
            String message,
            String contentType,
            ArrayList attach)
    throws IOException, AddressException, MessagingException
    {

        m_fromAddress = from;
        m_fromName = fromName;
        m_to = to;
        m_subject = subject;
        m_message = message;
        m_contentType = contentType;
        m_attachments = attach;
        // This is set even when attach is null. getByteArrayOutputStream then falls back to the
        // plain path.
        m_hasAttachments = true;
    }

    public ArrayList getAttachments() {

        return m_attachments;
    }

    public ByteArrayOutputStream getByteArrayOutputStream() {

        // The bytes are rebuilt on every call. If building fails, null is returned.
        lastTry = System.currentTimeMillis();

        try {
            if (m_hasAttachments && m_attachments != null){
                prepareToMailWithAttachments();
            }
            else {
                prepareToMail();
            }
        }
        catch (Exception e) {
            Log.printStackTrace(e);
            m_byteArrayOutputStream = null;
        }

        return m_byteArrayOutputStream;
    }

    public String getFromAddress() {

        return m_fromAddress;
    }

    public String getFromName() {
        return m_fromName;
    }

    public String getMessage() {
        return m_message;
    }

    public ArrayList getReceipients() {

        return m_to;
    }

    public String getSubject() {

        return m_subject;
    }

    public void setReceipients(ArrayList receipients) {

        m_to = receipients;
    }

    public boolean hasAttachments() {

        return m_hasAttachments;
    }

    public void incrementTries() {
      tries++;
      // a failed attempt counts for the retry time even when it failed before DATA
      lastTry = System.currentTimeMillis();
    }

    public long lastSendTry() {

        return lastTry;
    }

    public int numTries() {
      return tries;
    }

  /**
   * Builds the multipart message with its file attachments
   */
public void prepareToMailWithAttachments()
    throws IOException, AddressException, MessagingException
{
  try {
    // An empty content type defaults to text/plain, as in prepareToMail.
    if ( (m_contentType).equals("")){
      m_contentType = "text/plain";
    }

    // Construct the message
    Message msg = prepareMsg();

    if (msg == null)
        return;

    // create the Multipart and add its parts to it
    MimeMultipart mp = new MimeMultipart();

    // create and fill the first message part
    MimeBodyPart text = new MimeBodyPart();
    text.setDisposition("inline");
    
    // The same property and default are used for the body charset, the subject encoding and the
    // byte round trip in cleanMessage. All three must agree.
    String encoding = System.getProperty("ISO_8859_1","UTF-8");

    text.setContent(m_message, m_contentType + "; charset=\"" + encoding + "\"");
    mp.addBodyPart(text);

    for (int i = 0; i < m_attachments.size(); i++) {
      // create a message part for each attachment
      MimeBodyPart file_part = new MimeBodyPart();

      // attach the file to the message
      File file = (File) m_attachments.get(i);
      // Every element of m_attachments must be a File. Anything else throws.
      FileDataSource fds = new FileDataSource(file);
      DataHandler dh = new DataHandler(fds);

      file_part.setFileName(file.getName());
      file_part.setContent(file, "application/octet-stream");
      file_part.setDisposition("attachment");
      file_part.setDescription(file.getName());
      // Setting the DataHandler replaces the content set two lines above, so the file bytes come
      // from the FileDataSource.
      file_part.setDataHandler(dh);

      // add the part to the Multipart
      mp.addBodyPart(file_part);
    }

    msg.setContent(mp);
    msg.saveChanges();

    m_byteArrayOutputStream = new
    ByteArrayOutputStream();

    msg.writeTo(m_byteArrayOutputStream);

    // Cleaning runs on the serialized bytes, after writeTo, so it also covers headers and MIME
    // boundaries.
    cleanMessage();
  }
  catch (Exception e) {
    Log.printStackTrace(e);
    throw new IOException(e.getMessage());
  }
}

  public void removeReceipient(String id) {

    // ArrayList.remove removes only the first matching recipient.
    if (m_to.contains(id))
      {
        m_to.remove(id);
      }
  }


  /**
   *  prepare the Message class for the creation of the actual message
   */

protected Message prepareMsg()
  throws Exception
{
  try {
    // Get the recipients
    Date sentDate = new Date();
    InternetAddress[] toList = new InternetAddress[m_to.size()];

    for (int i = 0; i < m_to.size(); i++)
      toList[i] = new InternetAddress( (String) m_to.get(i));

    // compose message

    Properties props = new Properties();
    props.put("mail.smtp.host", "smtp.example");
    // getDefaultInstance returns the shared JVM session. The properties take effect only when that
    // session is first created.
    Session session = Session.getDefaultInstance(props, null);

    // Replies always go to the sender address, whatever display name is used.
    Address[] replyToList = {
      new InternetAddress(m_fromAddress)
    };
    // Create and fill message
    MimeMessage newMessage = new MimeMessage(session);

    if (m_fromName != null) {
      newMessage.setFrom(new InternetAddress(m_fromAddress, m_fromName));
    }
    else {
      newMessage.setFrom(new InternetAddress(m_fromAddress));
    }
    newMessage.setReplyTo(replyToList);

    newMessage.setRecipients(Message.RecipientType.TO, toList);

    // MIME encode the subject line
    String encoding = System.getProperty("ISO_8859_1","UTF-8");
    
    String Subject = MimeUtility.encodeText(m_subject, encoding, "Q");
    newMessage.setHeader("Subject", Subject);

    newMessage.setSentDate(sentDate);

    return newMessage;
  }
  catch (Exception ex) {
    Log.printStackTrace(ex);
    return null;
  }
}

  /**
   * Writes the message without attachments to the output stream
   */
protected void prepareToMail()
    throws IOException, AddressException, MessagingException
{
  try {
    // An empty content type defaults to text/plain, but a null one throws.
    if ( (m_contentType).equals("")){
      m_contentType = "text/plain";
    }

    Message msg = prepareMsg();
    
    String encoding = System.getProperty("ISO_8859_1","UTF-8");
          
    msg.setContent(m_message, m_contentType + "; charset=\"" + encoding + "\"");

    m_byteArrayOutputStream = new
        ByteArrayOutputStream();

    msg.writeTo(m_byteArrayOutputStream);

    cleanMessage();

    return;
  }
  catch (Exception ex2) {
    // prepareMsg returns null on failure, so a bad address ends up here as an IOException.
    throw new IOException(ex2.getMessage());
  }
}


  // Escapes '.' at line ends and line starts so SMTP does not treat them as the end of data
  private void cleanMessage() {

    try {

      byte msgBuf[] = new byte[m_byteArrayOutputStream.size()];
      msgBuf = m_byteArrayOutputStream.toByteArray();
      
      String encoding = System.getProperty("ISO_8859_1","UTF-8");
      
      String msg = new String(msgBuf, encoding);

      // Example: "a.\r\n.b" becomes "a. \r\n.b" and then "a. \r\n..b". The first replacement
      // produces no new "\r\n." sequence, so the order is safe.
      msg = StringEx.replace(msg, ".\r\n", ". \r\n");
      msg = StringEx.replace(msg, "\r\n.", "\r\n..");

      // If the re-encoding fails after reset, the stream is left empty and only the error is
      // logged.
      m_byteArrayOutputStream.reset();
      byte cleaned[] = msg.getBytes(encoding);
      m_byteArrayOutputStream.write(cleaned, 0, cleaned.length);
    }
    catch (Exception e) {
      Log.msg('e', "MailMessage", "FORCE", "Unable to clean message");
    }
  }
}

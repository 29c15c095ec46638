package com.quavilor.util;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EMailer {
	
    /**
     * String used to fetch new messages from an inbox
     */
    private static final String INBOX = "INBOX";


    /**
     * The default protocol used to send email
     */
    private static final String SMTP_MAIL = "smtp";

    /**
     * The default protocol used to receive emails
     */
    private static final String POP_MAIL = "pop3";

	
	// properties		
	private
    String m_smtpHost = null;

    private
    String m_pop3Host = null;

    private
    String m_user = null;

    private
    String m_password = null;

    private
    String m_fromName = null;

    private
    InternetAddress [] m_toList = null;

	
	  
	
	
	/**
	 * 
	 * Mail sending (stateless) - no attachment.
	 *
	 * @param smtpHost smtp Host address
	 * @param from 	Email address requesting the mail
	 * @param fromName 	Name of the user requesting the email
	 * @param subject 	The email subject
	 * @param to 	The destination email address
	 * @param message 	The email message
	 */
	public void sendMail(String smtpHost,String from,String fromName,String [] to, String subject, String message) throws java.io.IOException,javax.mail.internet.AddressException,javax.mail.MessagingException {
		this.sendMail(smtpHost,from,fromName,to,subject,message,"");
	}
	
	
	
	/**
	 * 
	 * Mail sending (stateless) - no attachment + Content-Type.
	 *
	 * @param smtpHost smtp Host address
	 * @param from 	Email address requesting the mail
	 * @param fromName 	Name of the user requesting the email
	 * @param subject 	The email subject
	 * @param to 	The destination email address
	 * @param message 	The email message
	 * @param contentType content-type for "message"
	 */
     public void sendMail(String smtpHost,String from,String fromName,String [] to, 
                         String subject, String message, String contentType) throws java.io.IOException,javax.mail.internet.AddressException,javax.mail.MessagingException {

        try {

            if (contentType.equals("")){
                contentType = "text/plain";
            }
           
            m_smtpHost     = smtpHost;
            
            // Put together all the pieces and send the message out!
            Message msg = prepareMsg(to, from, fromName, subject);

            msg.setContent(message, contentType);
            Transport.send(msg);

        } catch(Exception e){
        	throw new java.io.IOException(e.getMessage());
        }
    }
    
    
    
    /**
     * 
     * Mail sending - attachments
     *
     * @param smtpHost smtp Host address
     * @param from 	Email address requesting the mail
     * @param fromName 	Name of the user requesting the email
     * @param subject 	The email subject
     * @param to 	The destination email address
     * @param message 	The email message
     * @param attach Vector of File objects to be sent by email
     */
     public void sendWithAttachments(String smtpHost, String from,
				   String fromName, String[] to, String subject,
				   String message, Vector attach)
			   throws java.io.IOException,
				  javax.mail.internet.AddressException,
				  javax.mail.MessagingException
	{
		this.sendWithAttachments(smtpHost, from, fromName, to, subject, message, attach, "");
	}
	
	
	
	/**
     * 
     * Mail sending - attachments + Content-Type.
     *
     * @param smtpHost smtp Host address
     * @param from 	Email address requesting the mail
     * @param fromName 	Name of the user requesting the email
     * @param subject 	The email subject
     * @param to 	The destination email address
     * @param message 	The email message
     * @param attach Vector of File objects to be sent by email
     * @param contentType optional content-type for "message"
     */
     public void sendWithAttachments(String smtpHost, String from,
				   String fromName, String[] to, String subject,
				   String message, Vector attach, String contentType)
			   throws java.io.IOException,
				  javax.mail.internet.AddressException,
				  javax.mail.MessagingException
	{
		
        try{				
			m_smtpHost     = smtpHost;
			
			// Put together all the pieces and send the message out!
			Message msg = prepareMsg(to, from, fromName, subject);
			if(msg==null){
				throw new java.io.IOException("Unable to prepare the message");
			}
			
			msg.setContent(message,contentType);
			
			// create and fill th first part
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setDisposition("inline");
			// the body part takes the given content type; "" means text/plain, as in sendMail
			text.setContent(message, contentType.equals("") ? "text/plain" : contentType);
		    mp.addBodyPart(text);
		   
			
			MimeBodyPart file_part;
			File file;
			FileDataSource fds;
			DataHandler dh;
		    // fill the other parts of the mail
		    for(int i=0; i < attach.size(); i++){
				file_part = new MimeBodyPart();
				file = (File)attach.elementAt(i);
			    // create the Datahandler		    	 
				fds = new FileDataSource(file);	
			    dh = new DataHandler(fds);
				// set the infos	    
				file_part.setFileName(file.getName());
				file_part.setDisposition("attachment");
				file_part.setDescription(file.getName());
				file_part.setDataHandler(dh);
				
				// add the part to the mail
			    mp.addBodyPart(file_part);
		    }
		    
		    msg.setContent(mp);

		    // send it
			Transport.send(msg);

		} catch(Exception e) {
			throw new java.io.IOException(e.getMessage());
		}
		
		
		
    }
    
    
    
    /**
     * Creates the "head" of the mail.
     * @param toAddresses list of to addresses to send "message" to
     * @param fromAddress who the mail came from (may not appear in the to list)
     * @param fromName name that "from" address will appear as... Joe Blow...
     * @param subject subject of the email
     * @return an email message object to append body to for sending
     */
    protected Message prepareMsg(String[] toAddresses, String fromAddress,
                                String fromName, String subject) throws Exception {

        try {

            Date sentDate = new Date();

            InternetAddress toList[]	= new InternetAddress[toAddresses.length];
            for (int i = 0; i < toAddresses.length; i++)
               toList[i] = new InternetAddress(toAddresses[i].toString());

            Properties props = new Properties();
            props.put("mail.smtp.host", m_smtpHost);
            Session session = Session.getInstance(props, null);

            Address replyToList[] = { new InternetAddress(fromAddress) };

            Message newMessage = new MimeMessage(session);
            if (fromName != null)
               newMessage.setFrom(new InternetAddress(fromAddress, fromName));
            else
               newMessage.setFrom(new InternetAddress(fromAddress));
            newMessage.setReplyTo(replyToList);
            newMessage.setRecipients(Message.RecipientType.BCC, toList);
            newMessage.setSubject(subject);
            newMessage.setSentDate(sentDate);
            return newMessage;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
    
    
}

package com.quavilor.util;

import java.util.ArrayList;

/**
 *  Simple SMTP Test to test the library and SMTP Server.
 */
public class SMTPTestClient {
    public static void main(String[] args) {
    	final int RESEND_SIZE = 1;
        // The sender is started before posting, so queued messages have a consumer.
        Sender sender = new Sender();
        sender.start();

        //Make up a test email message
        String from = "Test Sender";
        String fromAddress = "sender@mail.example";
        ArrayList to = new ArrayList(); 
        to.add("recipient@mail.example");
        String subject = "Test message";
        String message = "This is an Examplesoft test message.  Please delete.";
        ArrayList attachment = new ArrayList();
        String contentType = "text/plain";

        try
        {
        	for(int i =0; i<RESEND_SIZE; i++){
	        	try{
	        		// Waits 5 seconds before each post. RESEND_SIZE sets how many copies go out.
	        		Thread.sleep(5000);
	        	} catch(Exception e){}
	        	// The address comes before the display name.
	        	MailMessage mm = new MailMessage(fromAddress, from, to, subject, message, contentType, attachment);
	        	MessageStore.postMessage(mm);
	        	// The Sender is a daemon thread: wait until it has delivered the message, or given
	        	// up on it, so that the JVM does not exit first.
	        	while (!mm.getReceipients().isEmpty() && mm.numTries() <= 3)
	        		Thread.sleep(1000);
        	}
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }//end main
    
}//end public class SMTPTestClient

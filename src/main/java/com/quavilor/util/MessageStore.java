package com.quavilor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class MessageStore {

    /**
     * This is a FIFO queue shared by all instances and guarded by synchronizing on the list
     * itself.
     */
    protected static ArrayList m_messages = null;

    public MessageStore() {
      if (m_messages == null)
         init();
    }

    /**
     *  Get the top message from the container.
     *  @return A MailMessage object.
     */
    public static MailMessage getNextMessage() {
        if (m_messages == null)
        	init();
        synchronized (m_messages) {
            if (m_messages.size() > 0) {
                MailMessage mm = (MailMessage)m_messages.get(0);
                // Removing the head under the same lock ensures that two callers never get the
                // same message.
                m_messages.remove(0);
                return mm;
            }
        }
        return null;
    }

    /**
     *  Get the number of messages contained in this object's container.
     *  @return: the MessageCount
     */
    public static int getNumMessagesWaiting() {
      if (m_messages == null)
        init();

      return m_messages.size();
    }

    /**
     *  Add a message to the container.
     *  @param The MessageObject we want to add.
     */
    public static void postMessage(MailMessage message) {
      if (m_messages == null)
        init();

     synchronized (m_messages) {
       m_messages.add(message);
     }
    }

    /**
     *  Serialize the container list of objects.
     */
    public static void serialize() {
    	if (m_messages == null)
        	return;
        
        synchronized(m_messages) {
            try {	
            	// The file is written relative to the working directory and overwritten on each
            	// call. An empty queue is still written.
            	File f = new File("emailmessages.msg");
            	FileOutputStream out = new FileOutputStream(f);
	            ObjectOutputStream s = new ObjectOutputStream(out);
    	        s.writeObject(m_messages);
    	        s.flush();
        	    s.close();
            	out.close();
            }
            catch (FileNotFoundException fnfe) {
                // Don't log stack trace for this
            }
            catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
    }

  /**
   *  Initializes object and gets serialize stored messages if they exsist
   */
  protected static synchronized void init() {

    if (m_messages == null)
      m_messages = new ArrayList();

    synchronized (m_messages) {
      // A queue that already holds messages is not reloaded, so saved messages cannot overwrite or
      // duplicate queued ones.
      if (m_messages.size() > 0)
        return;

     FileInputStream in = null;

     try
      {
      	System.out.println("Init called");
            in = new FileInputStream("emailmessages.msg");
        ObjectInputStream s = new ObjectInputStream(in);
        // The saved messages go into the list that callers already lock. Messages come back
        // without their transient byte streams.
        m_messages.addAll((ArrayList)s.readObject());
        s.close();
        in.close();
      }
    catch (Exception e) {
        Log.msg('w', "MessageStore", "FORCE", "Error while reading saved email messages: " + e.getMessage());
    }

    if (m_messages == null)
      m_messages = new ArrayList();
    else {

        Log.msg('i', "MessageStore", "", "There are " + m_messages.size() + " messages waiting to be sent");
    }
          return;
    }
    }
}

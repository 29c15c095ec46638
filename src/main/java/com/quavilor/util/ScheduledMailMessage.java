package com.quavilor.util;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 *  Used to send an email message asynchronously through a JMS queue.
 */
public class ScheduledMailMessage
    extends SchedulerTask
{
    /** The MailMessage instance to be asynchronously sent */
    private MailMessage mailMessage = null;
    
    /** If no delay is provided, deliver immediately */
    private static final int DEFAULT_DELAY = 0;  // in seconds
    
    /**
     * The JMS fields are static and are reassigned by every run, which closes its connection.
     * Scheduler runs tasks one at a time on its single timer thread.
     */
    private static Context context = null;
    
    // strings for looking up servers
    static final String factoryJNDI = "ConnectionFactory";
    static final String queueJNDI = "queue/SMTPMessageDrivenEJBBean";
    
    // variables for JMS messaging
    private static Queue queue;
    private static QueueConnection queueConnection;
    private static QueueSender queueSender;
    private static QueueSession queueSession;

    /**
     *  ScheduledMailMessage Constructor.
     *
     * @param  message  The MailMessage instance to be asynchronously sent
     */
    private ScheduledMailMessage(MailMessage message)
    {
        mailMessage = message;
        // A null message is never scheduled.
        schedule(DEFAULT_DELAY);  // with default delay 
    }


    /**
     *  ScheduledMailMessage Constructor.
     *
     * @param  message  The MailMessage instance to be asynchronously sent
     * @param  delaySeconds  The number of seconds to delay before sending
     */
    private ScheduledMailMessage(MailMessage message, int delaySeconds)
    {
        mailMessage = message;
        // Timer.schedule rejects negative delays with IllegalArgumentException, so they are
        // clamped to send now.
        if (delaySeconds < 0) // just to be robust 
        {
            delaySeconds = 0;
        }
        
        schedule(delaySeconds);
    }


    /**
     * Asynchronously send a MailMessage object.
     *
     * @param	message  The MailMessage object to send
     */
    public static void sendMessage(MailMessage message)
    {
        // No reference is kept here. The Timer holds the task until it runs.
        new ScheduledMailMessage(message);
    }


    /**
     * Asynchronously send a MailMessage object with a delay in seconds.
     *
     * @param	message  The MailMessage object to send
     * @param	delaySeconds  The number of seconds to delay before sending
     */
    public static void sendMessage(MailMessage message, int delaySeconds)
    {
        new ScheduledMailMessage(message, delaySeconds);
    }


    /**
     *  TimerTask override.
     * 
     */
    public void run()
    {
        try
        {
            init();
        }
        catch (Exception e) 
        {
            // nothing to post with; the timer thread goes on with the next task
            e.printStackTrace();
            return;
        }
        
        postMessage();
    }


    /**
     *  Initialize JMS variables.
     * 
     */
    private void init()
        throws NamingException, JMSException
    {
        context = JContext.getInitialContext();
        
        // get connection factory
        QueueConnectionFactory queueFactory = (QueueConnectionFactory) PortableRemoteObject.narrow(context.lookup(factoryJNDI),
            QueueConnectionFactory.class);

        // set up queue connection
        queueConnection = queueFactory.createQueueConnection();
    
        // set up JMS queue session
        queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

        // set up JMS queue
        queue = (Queue) PortableRemoteObject.narrow(context.lookup(queueJNDI), Queue.class);

        // set up queue sender
        queueSender = queueSession.createSender(queue);
    }

	
     /**
     *  Send MailMessage object to the SMTPMessageDrivenEJBBean queue.
     * 
     */
    private void postMessage()
    {
        try
        {
            // create object message to send
            ObjectMessage objMsg = queueSession.createObjectMessage(mailMessage);

            // send message
            queueSender.send(queue, objMsg);
        }
        catch (JMSException jmse) 
        {
            jmse.printStackTrace();
        }
        finally
        {
            // closes the session and sender too; the next run opens its own
            try
            {
                queueConnection.close();
            }
            catch (JMSException jmse)
            {
                jmse.printStackTrace();
            }
        }
    }


    /**
     *  Schedule task.
     * 
     */
    private void schedule(int delaySeconds)
    {
        // if MailMessage is valid, schedule for deliver
        if (mailMessage != null)
        {
            // Each instance is scheduled once, from its constructor. Timer throws
            // IllegalStateException if a task is scheduled twice.
            Scheduler.schedule(this, delaySeconds);
        }
    }
    
}//end public class ScheduledMailMessage

package com.quavilor.util.jms;

import com.quavilor.util.MailMessage;
import com.quavilor.util.ScheduledMailMessage;
import com.quavilor.util.Sender;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * SMTPMessageDrivenEJB is a message-driven bean that receives
 * mail message objects from its queue and sends them off
 * via the SMTP protocol.
 */
public class SMTPMessageDrivenEJBBean implements MessageDrivenBean, MessageListener {

    /**
     * The context for the message-driven EJB.
     */
    private MessageDrivenContext context;

    /**
     * Delay time in seconds before resending a message, if delivery failed.
     */
    private static final int DEFAULT_DELAY = 15; // 15 secs

    // The mail sender
    private Sender sender = null;

    /**
     * Set the message-driven context.
     * 
     * @param ctx the message-driven context.
     */
    public void setMessageDrivenContext(MessageDrivenContext ctx)
    {
        context = ctx;
    }

    /**
     * Create the EJB.
     */
    public void ejbCreate()
    {
        // One Sender is created per bean instance and reused by every later onMessage call on that
        // instance.
        sender = new Sender();
    }

    /**
     * Remove the EJB.
     */
    public void ejbRemove()
    {
    }

    /**
     * Called when a message arrives on the queue.  The message
     * must be an object message carrying a com.quavilor.util.MailMessage.
     * If the message is not sent and has not expired, it is scheduled
     * to be sent again after a delay.
     * @param msg the message
     */
    public void onMessage(Message msg)
    {
        try
        {
            // A message that is not an ObjectMessage fails this cast. The generic catch below only
            // prints the failure, so that message is never rescheduled.
            ObjectMessage objMsg = (ObjectMessage)msg;

            //Pull the payload from the message
            MailMessage mailMsg = (MailMessage)objMsg.getObject();
            // A null payload is dropped without any send attempt or retry.
            if(mailMsg == null)
                return;

            // Try to send the payload, retry later if it was not sent
            if(!sender.doSend(mailMsg) || !sender.sendMessage(mailMsg))
            {
                // An expired message is dropped. Any other failed message is queued again after
                // DEFAULT_DELAY, which is 15 seconds.
                if(!sender.hasExpired(mailMsg))
                    ScheduledMailMessage.sendMessage(mailMsg, DEFAULT_DELAY);
            }
        }
        catch(JMSException jmse)
        {
            jmse.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}

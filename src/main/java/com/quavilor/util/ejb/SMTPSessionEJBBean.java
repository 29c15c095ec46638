package com.quavilor.util.ejb;

import com.quavilor.util.MailMessage;
import com.quavilor.util.ScheduledMailMessage;

import java.rmi.RemoteException;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class SMTPSessionEJBBean implements SessionBean
{
	public SMTPSessionEJBBean()
	{
	}

	/**
	 * Queues the message for sending: it goes to the mail queue, where the SMTP message-driven
	 * bean sends it.
	 */
	public void postMessage( MailMessage inMessage ) throws RemoteException
	{
		ScheduledMailMessage.sendMessage( inMessage );
	}

	public void setSessionContext(SessionContext ctx)
	{
	}

	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}

	public void ejbCreate()
	{
	}

	public void ejbRemove()
	{
	}
}

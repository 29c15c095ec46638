/*
 * Remote interface for handing a MailMessage to a session bean; postMessage returns nothing.
 */
package com.quavilor.util.ejb;

import com.quavilor.util.MailMessage;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SMTPSessionEJB extends EJBObject
{
	public void postMessage( MailMessage inMessage )
			throws RemoteException;
}

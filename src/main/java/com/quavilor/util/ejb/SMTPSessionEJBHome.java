/*
 * Home interface whose create() returns a remote SMTPSessionEJB.
 */
package com.quavilor.util.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SMTPSessionEJBHome
		extends EJBHome
{
	SMTPSessionEJB create() throws RemoteException, CreateException;
}

/*
 * Home interface whose create() returns a remote ProductAuthorizationEJB handle.
 */
package com.quavilor.util.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ProductAuthorizationEJBHome extends EJBHome
{
	ProductAuthorizationEJB create() throws RemoteException, CreateException;
}

/*
 * Remote interface that answers whether an authorization key matches a product identifier.
 */
package com.quavilor.util.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ProductAuthorizationEJB extends EJBObject
{
	boolean isAuthorized( String productId, String authKey ) throws RemoteException;
}

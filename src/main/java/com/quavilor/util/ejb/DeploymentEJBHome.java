/*
 * Home interface whose create() returns a remote DeploymentEJB for calling deployArchive.
 */
package com.quavilor.util.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DeploymentEJBHome extends EJBHome
{
	DeploymentEJB create() throws RemoteException, CreateException;
}

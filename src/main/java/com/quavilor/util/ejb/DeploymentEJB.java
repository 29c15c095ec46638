/*
 * Remote view of a session bean that takes an archive's bytes and a destination name and reports
 * success as a boolean.
 */
package com.quavilor.util.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DeploymentEJB extends EJBObject
{
	boolean deployArchive( byte[] archive, String destinationName ) throws RemoteException;
}

/*
 * Home interface whose create() returns a remote VersionEJB for the diagnostics calls.
 */
package com.quavilor.util.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface VersionEJBHome extends EJBHome
{
    VersionEJB create() throws RemoteException, CreateException;
}

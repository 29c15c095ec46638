/*
 * Remote interface returning server diagnostics as XML strings: archive manifest versions, JVM
 * system properties, and connection details for two databases.
 */
package com.quavilor.util.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface VersionEJB extends EJBObject
{

    public String getVersionXML(String archiveName) throws RemoteException;

    public String getSystemPropertiesXML() throws RemoteException;

    public String getAdminDatabaseXML() throws RemoteException;

    public String getHorizonDatabaseXML() throws RemoteException;

}

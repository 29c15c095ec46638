package com.quavilor.util;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * The Home interface for the IpacStringCacheEJB<P>
 *
 * The IpacStringCacheHome interface provides methods used by clients to create the 
 * session bean<P>
 *
 * @see         IpacStringCache
 */
public interface IpacStringCacheHome extends EJBHome {
/**
 * Method required for the "Container" to create a IpacStringCache.<P>
 *
 *
 * @return    com.quavilor.util.IpacStringCache
 * @throws    javax.ejb.CreateException
 * @throws    java.rmi.RemoteException
 * @see       javax.ejb.CreateException
 */
IpacStringCache create()
    throws CreateException, RemoteException;
}

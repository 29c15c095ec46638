package com.quavilor.util;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the string cache session bean, which returns cached strings
 * by string code and language code.
 */
public interface IpacStringCache extends EJBObject {
        /**
 * Returns the string associated with the supplied code and language<P>
 *
     * @param     sStringCode    The string code to be translated into a language
     * @param     sLangCode      The language for the string we want
 * @return    java.lang.String    The string if found
 * @throws    java.rmi.RemoteException
 */
java.lang.String getString(java.lang.String sStringCode, java.lang.String sLangCode)
    throws RemoteException;
}

/*
 * Builds JNDI naming contexts: the no-argument method uses the default environment, while the
 * four-argument one puts only the supplied factory, provider URL, principal and credentials into
 * an environment table handed to NamingManager.
 */
package com.quavilor.util;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

public class JContext
    implements Serializable
{
    private static String m_initialFactory;
    private static String m_providerUrl;
    private static String m_securityPrincipal;
    private static String m_securityCredentials;

    public static Context getInitialContext()
        throws NamingException
    {
        return new InitialContext();
    }
        
    
    public static Context getInitialContext(
        String                      factory,
        String                      url,
        String                      user,
        String                      pass) throws NamingException
    {
        Hashtable                   env = new Hashtable();

        // A null or empty argument adds no entry, so passing only a factory and a URL yields a
        // two-entry table and the other settings are left unset.
        if (factory != null  &&  !factory.equals(""))
            env.put(Context.INITIAL_CONTEXT_FACTORY, factory);

        if (url != null  &&  !url.equals(""))
            env.put(Context.PROVIDER_URL, url);

        if (user != null  &&  !user.equals(""))
            env.put(Context.SECURITY_PRINCIPAL, user);

        if (pass != null  &&  !pass.equals(""))
            env.put(Context.SECURITY_CREDENTIALS, pass);

        // The table built above is the only environment passed here.
        return NamingManager.getInitialContext(env);
    }

    
}

/*
 * Session bean that decrypts the caller's key with QuavilorJCE.decryptKey and grants access when
 * the decrypted text begins with the product id.
 */
package com.quavilor.util.ejb;

import com.quavilor.util.QuavilorJCE;

import java.rmi.RemoteException;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ProductAuthorizationEJBBean implements SessionBean
{
	public ProductAuthorizationEJBBean()
	{
	}

	public boolean isAuthorized( String productId, String authKey ) throws RemoteException
	{
		try
		{
			String decryptedAuthKey = QuavilorJCE.decryptKey(authKey);
			if ( !decryptedAuthKey.startsWith(productId) )
			{
				return false;
			}

			return true;
		}
		catch(Exception e)
		{
			// Any failure, including a decryption error, reaches the client as a RemoteException
			// that carries only the original message.
			throw new RemoteException(e.getMessage());
		}
	}

	public void setSessionContext(SessionContext ctx)
	{
	}

	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}

	public void ejbCreate()
	{
	}

	public void ejbRemove()
	{
	}
}

/*
 * Stores and fetches objects by string key, either in a JNDI InitialContext or, when the object is
 * not flagged serializable, through NonSerializableFactory. The boolean flag picks the store, so a
 * lookup must pass the same flag used when binding to find the object.
 */
package com.quavilor.util;

import java.rmi.RemoteException;

import javax.naming.Context;
import javax.naming.InitialContext;

public class CtxCachedObjectManager 
{
	
// 	=========================================================
	public static void BindObjectToCtx( String sKey, 
						  				Object obj,
						  				boolean bSerializable )
                              throws RemoteException
//	=========================================================
// 		Bind the specified Object to the InitialContext
// 		based on sKey
// 	---------------------------------------------------------
	{
		if( bSerializable)
		{   
			try
			{
				Context my_ctx = new InitialContext();
				// rebind replaces any object already bound under sKey instead of failing on a
				// duplicate name.
				my_ctx.rebind( sKey, obj ); 			
			}
			catch( Exception e )
			{
				Log.msg( 'e', "CtxCachedObjectManager", "", e.getMessage() );
                // Only the message text is carried into the RemoteException thrown to the caller.
                RemoteException re = new RemoteException (e.getMessage ());
                throw( re );
			}
		}
		else
			NonSerializableFactory.rebind( sKey, obj );
	}
	
	
// 	=========================================================
	public static Object LookupObjectInCtx( String sKey, boolean bSerializable )
//	=========================================================
// 		Look up the Object bound in the InitialContext
// 		under sKey
// 	---------------------------------------------------------
	{
		if( bSerializable)
		{   
			try
			{
				Context my_ctx = new InitialContext();
				Object obj = my_ctx.lookup( sKey );
				
				return( obj );			
			}
			catch( Exception e )
			{
				// A naming failure, including an unbound key, is logged and falls through to
				// return null.
				Log.msg( 'e', "CtxCachedObjectManager", "", e.getMessage() );
			}
		}
		else
			return(NonSerializableFactory.lookup(sKey));
		return( null );
	}
}

/*
 * Local home through which clients obtain a TransformerCache via create().
 */
package com.quavilor.util;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface TransformerCacheLocalHome extends EJBLocalHome
{
	public TransformerCache create() throws CreateException;  //Not a Remote Bean
}

/*
 * Caches JNDI lookups by name: getService reads a synchronized map, and on a miss looks the name
 * up through a new InitialContext, narrows it to the given class and stores it. Later calls with
 * that name get the cached object, whatever class they pass.
 */
package com.quavilor.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class ServiceLocator {

	private static Map map = Collections.synchronizedMap(new HashMap());

	public static Object getService(String jndiName, Class serviceClass)

	throws NamingException {
		Object service;

		service = map.get(jndiName);
		if (service == null) {
			synchronized (map) {
				service = map.get(jndiName);
				// Checking again under the lock stops two threads that both missed from each
				// looking up and storing the same name.
				if (service == null) {
					service = lookupService(jndiName, serviceClass);
					map.put(jndiName, service);
				}
			}
		}

		return service;
	}

	private static Object lookupService(String jndiName, Class serviceClass)

	throws NamingException {
		Context ctx = new InitialContext();
		Object objref = ctx.lookup(jndiName);
		return PortableRemoteObject.narrow(objref, serviceClass);
	}
}

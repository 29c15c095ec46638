/*
 * Implements Xalan's PrefixResolver so that any prefix or base-identifier request fails with a
 * RuntimeException, and only handlesNullPrefixes returns normally.
 */
package com.quavilor.util;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;

/**
 * Minimal PrefixResolver; every namespace lookup throws.
 */
public class SimplePrefixResolver implements PrefixResolver {

	public String getBaseIdentifier() {
		throw new RuntimeException(
				"Throwing at getBaseIdentifier in SimplePrefixResolver");
	}

	public String getNamespaceForPrefix(String prefix) {
		throw new RuntimeException("Throwing at getNamespaceForPrefix in SimplePrefixResolver");
	}

	public String getNamespaceForPrefix(String prefix, Node context) {
		throw new RuntimeException("Throwing at getNamespaceForPrefix in SimplePrefixResolver");
	}

	/**
	 * This is the one method that returns instead of throwing, so callers can ask it without
	 * handling an exception.
	 */
	public boolean handlesNullPrefixes() {
		return false;
	}

};

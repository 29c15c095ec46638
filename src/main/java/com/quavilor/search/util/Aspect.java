package com.quavilor.search.util;

import com.quavilor.util.XCache;

public class Aspect
{
	private static XCache m_cache = XCache.createXCache( Aspect.class );

	/**
	 * Empties the cache of Aspect objects kept for the whole JVM.
	 */
	public static void clearCache()
	{
		m_cache.clear();
	}
}

package com.quavilor.jgryphon;

import com.quavilor.util.XCache;

public class View
{
	private static XCache m_cache = XCache.createXCache( View.class );

	/**
	 * Empties the cache of View objects kept for the whole JVM.
	 */
	public static void clearCache()
	{
		m_cache.clear();
	}
}

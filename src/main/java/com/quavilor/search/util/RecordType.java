package com.quavilor.search.util;

import com.quavilor.util.XCache;

public class RecordType
{
	private static XCache m_cache = XCache.createXCache( RecordType.class );

	/**
	 * Empties the cache of RecordType objects kept for the whole JVM.
	 */
	public static void clearCache()
	{
		m_cache.clear();
	}
}

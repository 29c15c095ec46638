package com.quavilor.util;

import com.quavilor.jgryphon.FactoryObject;
import com.quavilor.jgryphon.View;
import com.quavilor.search.util.Aspect;
import com.quavilor.search.util.RecordType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is a three-level map: primary key, then unique cache name (usually a class name), then
 * value key, then value. Each level has its own lock, held only while that level is read or
 * written. A map fetched from one level may therefore be cleared by another thread before it is
 * used. The static m_GlobalCache is not part of the serialized state; only m_CacheMap is.
 */
public class Cache implements Serializable 
{
	private static Cache m_GlobalCache = new Cache();	
	/**
	 * set(), get() and remove() share this top-level map. A key stored here with a non-map value
	 * makes the HashMap casts in getCacheItem and clearAllGlobalCaches throw ClassCastException.
	 */
	private HashMap m_CacheMap = new HashMap();

// 	=========================================================
	protected Object get(Object key)		
//	=========================================================
// 		Lookup and return cached value of given key
// 		from top level map
// 	---------------------------------------------------------
	{
		Object o;
		
		synchronized( m_CacheMap )
		{
			o = m_CacheMap.get(key);
		}
		
		return( o );
	}		

	
// 	=========================================================
	protected Object getCacheItem( Object primaryCacheKey,
								   Class valueClass,
						  		   Object valueKey )
//	=========================================================
// 		Get hashed object from specified primary and 
// 		secondary cache. Secondary cache key is the name of 
// 		the class of the object being stored
// 	---------------------------------------------------------
	{
		// The secondary key is the name of valueClass, matching how the three-argument
		// setCacheItem files values by runtime class.
		return( getCacheItem( primaryCacheKey,
							  valueClass.getName(),
							  valueKey ) );
	}

		
// 	=========================================================
	protected Object getCacheItem( Object primaryCacheKey,
								   String uniqueCacheName,
						  		   Object valueKey )
//	=========================================================
// 		Get hashed object from specified primary and 
// 		secondary cache. 
// 	---------------------------------------------------------
	{
		// A missing primary map yields null, the same as a missing entry.
		HashMap srcCache = null;
		synchronized( m_CacheMap )
		{
			srcCache = (HashMap)m_CacheMap.get( primaryCacheKey );
		}
		return( getPrimaryCacheItem( srcCache,
									 uniqueCacheName,
									 valueKey ) );
	}	


// 	=========================================================
	protected Object[] getKeyList()
//	=========================================================
// 		Get all the keys in the cache
// 	---------------------------------------------------------
	{
		synchronized( m_CacheMap )
		{
			return( m_CacheMap.keySet().toArray() );
		}
	}		


// 	=========================================================
	protected Object[] getValueList()
//	=========================================================
// 		Get all the values in the cache
// 	---------------------------------------------------------
	{
		synchronized( m_CacheMap )
		{
			return( m_CacheMap.values().toArray() );
		}
	}		
	

// 	=========================================================
	private static Object[] getCacheArray( Object primaryCacheKey,
						     		 	   String uniqueCacheName,
										   boolean bKeys )
//	=========================================================
// 		Get vector of keys or objects from specified primary 
//		and secondary cache.
// 	---------------------------------------------------------
	{
		Object[] cacheCollection = null;
		
		HashMap srcCache = null;
		synchronized( m_GlobalCache.m_CacheMap )
		{
			srcCache = (HashMap)m_GlobalCache.m_CacheMap.get( primaryCacheKey );
		}
		// Returns null, not an empty array, when either level is missing. Returned arrays are
		// snapshots taken under the object map's lock.
		if( srcCache != null )
		{
			HashMap objectMap = null;
			synchronized( srcCache )
			{
				objectMap = (HashMap)srcCache.get( uniqueCacheName );
			}

			if( objectMap != null )
			{			
				synchronized( objectMap )
				{
					if( !bKeys )
						cacheCollection = objectMap.values().toArray();		//-- return items	
					else 
						cacheCollection = objectMap.keySet().toArray();		//-- return keys	
				}
			}
		}
		
		return( cacheCollection );
	}


// 	=========================================================
	private static Object getCacheItem( Object key, 
						   				Class valueClass )
//	=========================================================
// 		Get hashed object from specified primary and 
// 		secondary cache. The default value for the primary 
//		cache key is the name of this class
// 	---------------------------------------------------------
	{
		
		// The private static helpers default the primary key to this class's name in
		// m_GlobalCache.
		return( m_GlobalCache.getCacheItem( Cache.class.getName(),
											valueClass.getName(),
							  		   		key ) );
	}


// 	=========================================================
	private static Object[] getCacheItems( Class valueClass )
//	=========================================================
// 		Get hashed objects for the Class in the secondary  
//		cache. the default value for the primary cache key is 
//		the name of this class
// 	---------------------------------------------------------
	{
		return( getCacheItems( Cache.class.getName(),
							   valueClass ) );
	}


// 	=========================================================
	private static Object[] getCacheItems( Object primaryCacheKey,
										   Class valueClass )
//	=========================================================
// 		Get vector of hashed object from specified primary and 
// 		secondary cache. Secondary cache key is the name of 
// 		the class of the object being stored
// 	---------------------------------------------------------
	{
		return( getCacheArray( primaryCacheKey,
							   valueClass.getName(),
							   false ) );
	}		
	

// 	=========================================================
	private static Object[] getCacheKeys( Class valueClass )
//	=========================================================
// 		Get vector of hashed objects keys for the Class
//		from the secondary  cache. The default value for the 
// 		primary cache key is this class
// 	---------------------------------------------------------
	{
		return( getCacheArray( Cache.class.getName(),
							   valueClass.getName(),
							   true) );
	}
	

// 	=========================================================
	private static Object[] getCacheKeys( Object primaryCacheKey,
										  Class valueClass )
//	=========================================================
// 		Get vector of hashed objects keys from specified primary 
//		and secondary cache. Secondary cache key is the name 
//		of the class of the object being stored
// 	---------------------------------------------------------
	{
		return( getCacheArray( primaryCacheKey,
							   valueClass.getName(),
							   true ) );
	}		

	
// 	=========================================================
	private Object getPrimaryCacheItem( HashMap primaryCache,
										String uniqueCacheName,
							   	   		Object valueKey )
//	=========================================================
// 		Get hash object from specified cache
// 	---------------------------------------------------------
	{
		Object value = null;
		if( primaryCache != null )
		{
			HashMap objectMap = null;
			synchronized( primaryCache )
			{
				objectMap = (HashMap)primaryCache.get( uniqueCacheName );
			}
			if( objectMap != null )
			{			
				synchronized( objectMap )
				{
					value = objectMap.get( valueKey );			
				}
			}
		}
		return( value );
	}


	
// 	=========================================================
	protected void set(Object key, Object value)	
//	=========================================================
// 		Add item to top level map
// 	---------------------------------------------------------
	{
		synchronized( m_CacheMap )
		{
			m_CacheMap.put(key, value);
		}
	}		


// 	=========================================================
	protected void setCacheItem( Object primaryCacheKey,
								 Object valueKey,
								 Object value )
//	=========================================================
// 		Set hashed object in specified primary and secondary 
// 		cache. Secondary cache key is the name of the class 
// 		of the object being stored
// 	---------------------------------------------------------
	{
		// The secondary key comes from the runtime class of value. A subclass instance is filed
		// under the subclass name and is not found by getCacheItem with the base class. A null
		// value throws NullPointerException here, outside the try of the four-argument overload.
		setCacheItem( primaryCacheKey, 
					  value.getClass().getName(), 
					  valueKey, 
					  value );
	}	


// 	=========================================================
	protected void setCacheItem( Object primaryCacheKey,
								 String uniqueCacheName,
								 Object valueKey, 
								 Object value )
//	=========================================================
// 		Set hashed object in specified primary and secondary 
// 		cache.
// 	---------------------------------------------------------
	{
		try
		{
			HashMap srcCache = null;
			synchronized( m_CacheMap )
			{
				// Lookup and creation happen under one lock, so two threads cannot each install
				// their own primary map and lose each other's entries.
				srcCache = (HashMap)m_CacheMap.get( primaryCacheKey );
				if( srcCache == null )
				{					
					srcCache = new HashMap();
					m_CacheMap.put( primaryCacheKey, srcCache );
				}
			}
			setPrimaryCacheItem( srcCache,
								 uniqueCacheName,
								 valueKey, 
								 value );
		}
		catch( Exception e )
		{
			// Failures are only printed; the caller gets no signal that nothing was stored.
			e.printStackTrace ();
		}	
		return;
	}	


// 	=========================================================
	private void setCacheItem( Object key, 
							   Object value )
//	=========================================================
// 		Set hashed object in specified primary and secondary 
// 		cache. The default value for the primary cache key is 
//		the name of this class
// 	---------------------------------------------------------
	{
		setCacheItem( Cache.class.getName(),
					  key, 
					  value );
	}


// 	=========================================================
	private void setPrimaryCacheItem( HashMap primaryCache,
									  String uniqueCacheName,
									  Object valueKey, 
									  Object value )
//	=========================================================
// 		Set hashed object in specified cache
// 	---------------------------------------------------------
	{
		try
		{
			HashMap srcCache = primaryCache;
			// A null map is reported through the catch below, and nothing is stored.
			if( srcCache == null )
				throw( new Exception( "Error setting cache" ) );
				
			HashMap objectMap = null;
			synchronized( srcCache )
			{
				objectMap = (HashMap)srcCache.get( uniqueCacheName );
				if( objectMap == null )
				{					
					objectMap = new HashMap();
					srcCache.put( uniqueCacheName, objectMap );
				}
			}
			if( objectMap != null )
			{			
				synchronized( objectMap )
				{
					// A null value is kept as an entry mapping to null, which lookups cannot tell
					// apart from a missing key. unregisterCache relies on this.
					objectMap.put( valueKey, value );			
				}
			}
		}
		catch( Exception e )
		{
			e.printStackTrace ();
		}
		return;
	}

	
//	=========================================================
	protected void clearInternalCaches()
//	=========================================================
//		Override in inherited classes to define how caches
//		are cleaned.
//	---------------------------------------------------------
	{
	}

	
//	=========================================================
	public static void clearAllCaches()
//	=========================================================
//		Clear all major caches. Rather than walking all
//		registered Caches, this is limited to the major
//		defined caches.
//	---------------------------------------------------------
	{
		Aspect.clearCache();
		RecordType.clearCache();
		View.clearCache();

		Cache cache = null;		
		// FactoryObject ids 200 through 204 with 110 are tried in turn, and null results are
		// skipped. clearInternalCaches does nothing unless a subclass overrides it.
		for( int i = 0; i<5; i++ )
		{
			cache = (Cache)FactoryObject.
						createGrObject( 200+i, 110 );
			if( cache != null )
			{
				cache.clearInternalCaches();
				cache = null;
			}
		}
	}


// 	=========================================================
	public static void clearAllGlobalCaches()		
//	=========================================================
// 		Clear the entire global cache.
// 	---------------------------------------------------------
	{
		String sKey;
		Object key;
		HashMap primaryCache;
		
		// Registered caches have their own top-level maps emptied first. Then every primary map
		// here is emptied but left in place. "RegisteredCaches" is skipped so registrations
		// survive; a non-String key fails the cast and its map is cleared too. The whole walk
		// holds the global top-level lock.
		synchronized( m_GlobalCache.m_CacheMap )
		{
			//-- Clear registered Caches first --//
			clearRegisteredCaches( null );		
			Iterator it = m_GlobalCache.m_CacheMap.entrySet().iterator();
			while (it.hasNext()) 
			{
				Map.Entry entry = (Map.Entry)it.next();				
				key = entry.getKey();
				
				try
				{
					sKey = (String)key;
					if( sKey.equals( "RegisteredCaches" ) )
						continue;
				}
				catch( Exception irrelevant )
				{
					//-- Conversion exception just tells us we don't
					//-- have a Registered Cache listing
				}
				
				primaryCache = (HashMap)entry.getValue();
				if( primaryCache != null )
				{
					synchronized( primaryCache )
					{
						primaryCache.clear();
					}
				}
			}			
		}
		
		return;
	}
	
	
// 	=========================================================
	public static void clearGlobalPrimaryCache( Object primaryCacheKey )		
//	=========================================================
// 		Clear all second level caches of the global cache
// 		with the given primaryCacheKey
// 	---------------------------------------------------------
	{
		m_GlobalCache.clearPrimaryCache( primaryCacheKey );
		
		return;
	}
	
	
// 	=========================================================
	public static void clearRegisteredPrimaryCaches( Object primaryCacheKey )
//	=========================================================
// 		Clear all registered caches with the same
// 		primaryCacheKey
// 	---------------------------------------------------------
	{
		Cache m_GlobalCache = Cache.m_GlobalCache;
		clearRegisteredCaches( primaryCacheKey );
		
		return;
	}
	
	

// 	=========================================================
	public static void dumpCache( Object primaryCacheKey, 
								  Class valueClass,
						  		  Object valueKey,
								  boolean bFullFormat )
//	=========================================================
// 		Dump the specified cache. Secondary cache key is the 
// 		name of the class of the object being stored
// 	---------------------------------------------------------
	{
		HashMap secondaryCache = null;
		synchronized( m_GlobalCache.m_CacheMap )
		{
			secondaryCache = (HashMap)m_GlobalCache.m_CacheMap.get( primaryCacheKey );			
		}
		if( secondaryCache != null )
		{			
			HashMap objectCache = null;
			synchronized( secondaryCache )
			{
				objectCache = (HashMap)secondaryCache.get( valueClass.getName() );			
			}
			if( objectCache != null )
			{
				Object valueObject;
				Map.Entry entry;
				IDump dumpInterface;

				synchronized( objectCache )
				{
					if( valueKey == null )
					{				
						//-- Dump all objects in the specified cache --//			
						Iterator it = objectCache.entrySet().iterator();
						while (it.hasNext()) 
						{
							entry = (Map.Entry)it.next();				
 							valueObject = null;
                            
							try
							{
								valueObject = entry.getValue();
								if( valueObject != null )
								{
									dumpInterface = (IDump)valueObject;
									dumpInterface.dump( bFullFormat );
								}
							}
							catch( ClassCastException ice )
							{
								Log.msg( 'i', "Cache.dumpCollection", "FORCE", "Object " +
										 valueObject.getClass().getName() +
										 " doesn't support dump interface" );
								// A value that does not implement IDump is logged and ends the
								// loop, so entries after it are not dumped. All dumping runs while
								// the object map is locked.
								break;
							}
						}
					}
					else
					{
						//-- Find and dump specified object in the specified cache --//
						valueObject = objectCache.get( valueKey );
						try
						{
							if( valueObject != null )
							{
								dumpInterface = (IDump)valueObject;
								dumpInterface.dump( bFullFormat );
							}
						}
						catch( ClassCastException ice )
						{
							Log.msg( 'i', "Cache.dumpCollection", "FORCE", "Object " +
									 valueObject.getClass().getName() +
									 " doesn't support dump interface" );
						}
					}
				}
			}
		}
		
		return;
	}
	
	
// 	=========================================================
	protected static Cache registerCache( String cacheGroup, 
										  String sCacheName,
									  	  Cache cacheObj )		
//	=========================================================
// 		Register the specified cache in the global cache.
//		If the specified cache has already been registered,
//		it will not be replaced. Registration of the Cache
//		allows for more fine grained control of clearing
//		the cache.
//		Return the currently registered cache object
// 	---------------------------------------------------------
	{
		// A null group maps to this class's name, the only group clearRegisteredCaches visits.
		String subCacheGroup = cacheGroup;
		if( subCacheGroup == null )
			subCacheGroup = Cache.class.getName();
		
		//-- There can be only one! --//
		Cache currentValue = (Cache)m_GlobalCache.getCacheItem( "RegisteredCaches",
													  subCacheGroup, 
									  				  sCacheName );
		if( currentValue == null )
		{										  				  
			m_GlobalCache.setCacheItem( "RegisteredCaches",
										subCacheGroup,
										sCacheName, 
										cacheObj );
			currentValue = cacheObj;								
		}
		
		return( currentValue );
	}	
	
	
// 	=========================================================
	protected static void unregisterCache( String cacheGroup,
										   String sCacheName )
//	=========================================================
// 		Unregister the specified cache in the global cache.
//		If the specified cache is currently registered,
//		it will be cleared and then removed from the
//		registration.
// 	---------------------------------------------------------
	{
		String subCacheGroup = cacheGroup;
		if( subCacheGroup == null )
			subCacheGroup = Cache.class.getName();
		
		//-- There can be only one! --//
		Cache currentValue = (Cache)m_GlobalCache.getCacheItem( "RegisteredCaches",
													  			subCacheGroup, 
									  				  			sCacheName );
		if( currentValue != null )
		{										  				  
			// The registered cache's top level is cleared first. Then null is stored instead of
			// removing the entry; registerCache treats null as absent, so the name can be
			// registered again.
			currentValue.clearTopLevelCacheMap();
			m_GlobalCache.setCacheItem( "RegisteredCaches",
										subCacheGroup,
										sCacheName, 
										null );
		}
		
		return;
	}
	

// 	=========================================================
	protected void clearPrimaryCache( Object primaryCacheKey )
//	=========================================================
// 		Clear all second level caches with the same
// 		primary cache key
// 	---------------------------------------------------------
	{
		HashMap srcCache = null;
		synchronized( m_CacheMap )
		{
			try
			{
				// The primary map is emptied but stays in the top-level map, so later setCacheItem
				// calls reuse it. A non-map value at this key fails the cast and is ignored.
				srcCache = (HashMap)m_CacheMap.get( primaryCacheKey );
				if( srcCache != null )
				{
					synchronized( srcCache )
					{
						srcCache.clear();
					}
				}
			}
			catch(Exception irrelevant)
			{
				//-- Should be class cast exception, SHOULD NEVER GET HERE --//
			}
		} 
		
		return;
	}
	
	
// 	=========================================================
	protected void clearTopLevelCacheMap()
//	=========================================================
// 		Clear top level cache
// 	---------------------------------------------------------
	{
		synchronized( m_CacheMap )
		{
			// Drops every primary map at once. Unlike clearPrimaryCache, later writes create fresh
			// maps.
			m_CacheMap.clear();
		}
		
		return;
	}
	
	
// 	=========================================================
	protected Object remove(Object key)		
//	=========================================================
// 		Remove entry from top level map and return 
// 		value removed.
// 	---------------------------------------------------------
	{
		Object o;
		
		synchronized( m_CacheMap )
		{
			o = m_CacheMap.remove( key );
		}
		
		return(o);
	}	

	
// 	=========================================================
	protected int size()
//	=========================================================
// 		Return number of entries in top level hashmap
// 	---------------------------------------------------------
	{
		int size = 0;
		
		synchronized( m_CacheMap )
		{
			size = m_CacheMap.size();
		}
		
		return( size );
	}		


// 	=========================================================
	private static void clearRegisteredCaches( Object primaryCacheKey )		
//	=========================================================
// 		Clear all registered caches with the same primary 
// 		cache key, or entirely when no key is given
// 	---------------------------------------------------------
	{
		// The global top-level lock is not taken here; clearAllGlobalCaches calls this while
		// already holding it. Only registrations made with a null cacheGroup are walked, and other
		// groups are never cleared. A null primaryCacheKey empties each registered cache's top
		// level; otherwise only that key's maps are emptied.
		HashMap primaryCache = (HashMap)m_GlobalCache.
											m_CacheMap.get( "RegisteredCaches" );
		
		if( primaryCache != null )
		{
			synchronized( primaryCache )
			{
				HashMap secondaryCache = (HashMap)primaryCache.get( Cache.class.getName() );			
				if( secondaryCache != null )
				{
					synchronized( secondaryCache )
					{
						Iterator it = secondaryCache.entrySet().iterator();
						while (it.hasNext()) 
						{
							Map.Entry entry = (Map.Entry)it.next();				
							try
							{
								Cache registeredCache = (Cache)entry.getValue();
								if( registeredCache != null )
								{
									if( primaryCacheKey == null )
										registeredCache.clearTopLevelCacheMap();
									else
										registeredCache.clearPrimaryCache( primaryCacheKey );
								}
							}
							catch( Exception irrelevant )
							{
								//-- ignore class exceptions
							}
						}			
					}
				}
			}
		}
		
		return;
	}
}

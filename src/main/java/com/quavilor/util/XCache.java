package com.quavilor.util;

/**
 * Instances come only from createXCache, since both constructors are private. Every cache
 * therefore passes through Cache.registerCache.
 */
public class XCache extends Cache {
	
	private String
		m_sCacheName;
	
	/**
	 * Don't allow default constructor to be invoked.
	 */
	private XCache() {
		
	}
	
	private XCache(String sCacheName) {

		m_sCacheName = sCacheName;
		
	}

	/**
	 * This method returns top level cache item of the class.
	 * 
	 * @param key - Object to search top level cache for. Assumes conventional use of Map methods.
	 * @return Top level cache item.
	 */
	public Object get(Object key) {
	
		return super.get(key);
		
	}

	/**
	 * This method returns cache item for key/value pair within the class.
	 * It's the responsibility of the caller to make sure the values passed do
	 * match the pair.
	 * 
	 * @param primaryKey - Primary key for top level search.
	 * @param valueKey - Key "value" for the value stored in the cache - must be an object
	 * of the same type as the value returned (object cast to class type value must imolement toString method. 
	 * @return Cache item.
	 */
	public Object get(String primaryKey, Object valueKey) {
	
		// The lookup is keyed by valueKey's runtime class name, so a subclass instance looks under
		// a different name than its parent class. A null valueKey throws NullPointerException.
		return super.getCacheItem(primaryKey, valueKey.getClass().getName(), valueKey);
		
	}

	/**
	 * This method returns cache item for key/value pair within the class.
	 * It's the responsibility of the caller to make sure the values passed do
	 * match the pair.
	 * 
	 * @param primaryKey - Primary key for top level search.
	 * @param valueClass - Class type of the key "value" for the value stored in
	 * the cache - must implement toString method. 
	 * @param valueKey - key from value class that should match stored value.
	 * @return Cache item.
	 */
	public Object get(Object primaryKey, Class valueClass, Object valueKey) {
	
		return super.getCacheItem(primaryKey, valueClass, valueKey);
		
	}

	/**
	 * This method returns the top level list of keys in the cache.
	 * 
	 * @return List of object keys in the cache (top level).
	 */
	public Object[] getKeyList() {
	
		return super.getKeyList();
		
	}

	/**
	 * This method returns the top level list of values in the cache.
	 * 
	 * @return List of object values in the cache (top level).
	 */
	public Object[] getValueList() {
	
		return super.getValueList();
		
	}
	
	public static XCache createXCache(Class cacheObjectClass) {
	
		String
			sCacheName = cacheObjectClass.getName();
		
		// Class-based overloads use the fully qualified class name as the cache name. Overloads
		// without a group pass a null group.
		return createXCache(null, sCacheName);
		
	}
	
	public static XCache createXCache(String sCacheName) {
	
		return createXCache(null, sCacheName);
		
	}
	
	public static XCache createXCache(String cacheGroup, Class cacheObjectClass) {
	
		String
			sCacheName = cacheObjectClass.getName();
		
		return createXCache(cacheGroup, sCacheName);
		
	}
	
	public static XCache createXCache(String cacheGroup, String sCacheName) {
	
		XCache
			newCache = null;
		// The first call passes a null cache, and its result is checked for an existing cache. A
		// new XCache is built only when that result is null.
		Cache
			currentCache = Cache.registerCache(cacheGroup, sCacheName, null);

		if (currentCache == null) {
		
			newCache = new XCache(sCacheName);
			currentCache = Cache.registerCache(cacheGroup, sCacheName, newCache);
			// The result of the second registration is returned rather than newCache itself. The
			// cast throws ClassCastException if the name holds a Cache that is not an XCache, and
			// the same applies at the other cast.
			newCache = (XCache) currentCache;
					
		} else {
		
			newCache = (XCache) currentCache;
			
		}
		
		return newCache;
	
	}
	/**
	 * This method clears the top level of the cache for the object.  
	 */
	public void clear() {
	
		// Only the top-level map is cleared.
		clearTopLevelCacheMap();
		
	}

	/**
	 * This method puts a cache item be key/value into the top level of the cache.
	 * 
	 * @param key - Object to store in cache. Assumes conventional use of Map methods.
	 * @param value - Value for key - must be object of type class.
	 */
	public void put(Object key, Object value) {
	
		super.set(key, value);
		
	}

	/**
	 * This method puts a cache item be primary key and key/value pair within the class.
	 * It's the responsibility of the caller to make sure the values passed are
	 * unique.
	 * 
	 * @param sPrimaryKey - Primary key for top level search.
	 * @param key - Key "value" for the value stored in the cache - must be an object
	 * of the same type as the value returned (object cast to class type value must imolement toString method.
	 * @param value - Value for key - must object of type class.
	 */
	public void put(String sPrimaryKey, Object key, Object value) {
	
		// Stored under key's runtime class name, matching get(String, Object) called with a key of
		// the same class. A null key throws NullPointerException.
		super.setCacheItem(sPrimaryKey, key.getClass().getName(), key, value);
		
	}

	/**
	 * This method puts a cache item be primary key and key/value pair within the class.
	 * It's the responsibility of the caller to make sure the values passed are
	 * unique.
	 * 
	 * @param sPrimaryKey - Primary key for top level search.
	 * @param valueClass - Class type of the key "value" for the value stored in
	 * the cache - must implement toString method. 
	 * @param valueKey - key from value class that should match stored value.
	 * @param value - Value for key.
	 */
	public void put(String sPrimaryKey, Class valueClass,
						Object valueKey, Object value) {
	
		super.setCacheItem(sPrimaryKey, valueClass.getName(), valueKey, value);
		
	}

	/**
	 * This method removes a cache item given a key at the top level.
	 * 
	 * @param key - Key to search cache for. Assumes conventional use of Map methods.
	 * @return Top level cache item.
	 */
	public Object remove(Object key) {
	
		return super.remove(key);
		
	}
	
	/**
	 * This method returns the size (top level) of the class cache.  
	 */
	public int size() {
	
		return super.size();
		
	}

}

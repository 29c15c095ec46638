package com.quavilor.util;

/**
 * Generic access to the value objects of an entity bean.
 */
public interface GenericEntityBean {
	
	/**
	 * @return the bean's attributes as a generic value object
	 */
	Object getValueGeneric();
	
	
	
	/**
	 * @return a subset of the bean's attributes as a generic value object
	 */
	Object getLightValueGeneric();
	
}

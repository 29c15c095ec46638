/*
 * Local EJB interface for getting XSLT Transformers by stylesheet and language code, running a
 * transform into an output stream, and clearing a cache.
 */
package com.quavilor.util;

import java.io.OutputStream;
import java.util.Properties;

import javax.ejb.EJBLocalObject;
import javax.xml.transform.Transformer;

public interface TransformerCache extends EJBLocalObject {

	public Transformer getTransformer(String transformer, String langCode);
	
	public void process(String stylesheetURI, String xmlSrc, OutputStream os, Properties params);
	
	public boolean clearCache();
}

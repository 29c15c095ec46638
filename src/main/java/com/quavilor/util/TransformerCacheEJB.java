/*
 * Session bean that compiles XSLT stylesheets into Transformer objects once and reuses them.
 * getTransformer prefixes the name with a configured directory, then returns the cached
 * Transformer for that path or compiles and stores a new one. It compiles with the factory made in
 * ejbCreate, so ejbCreate must run before the first lookup. process checks its arguments, applies
 * the caller's parameters to the cached Transformer, transforms an XML string into the given
 * stream and clears the parameters; clearCache empties the map.
 */
package com.quavilor.util;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class TransformerCacheEJB implements SessionBean
{
	// This is used to generate the transformers
	private TransformerFactory tFactory=null;
	
	//SESSION NECESSITIES
	private SessionContext ctx;
	
	// CACHING MECHANISM
	// Keep a cache of transformer objects. The cache will be used as a hash
	// and look up the transformer given the stylesheet being used
	private HashMap m_mapCache;
	
	// output properties
	private transient Properties props;
	
	
	public Transformer getTransformer(String stylesheet,String sLangCode)
	{
		// Cache keys are the prefixed path, so the same name under different values of
		// quavilor.xsl.translator.path gives separate entries; an unset property means no prefix.
		String xslPath=System.getProperty("quavilor.xsl.translator.path");
		
		if(xslPath==null)
			xslPath="";
		
		stylesheet=xslPath+stylesheet;

		Transformer stylesheetTFRM=null;
		
		try
		{
			// Lazy creation covers lookups made before ejbCreate has built the map.
			if(m_mapCache==null)
				m_mapCache = new HashMap(10);
			if(m_mapCache.containsKey(stylesheet)==true)
					stylesheetTFRM = (Transformer)m_mapCache.get(stylesheet);
			else
			{
				// On a compile failure the catch below logs it and null is returned with nothing
				// cached, so the next call tries again.
				stylesheetTFRM = tFactory.newTransformer(new StreamSource(stylesheet));
				Log.msg('i', "TransformerCacheEJB", "",
						"New transformer created and cached at runtime for "+stylesheet);
				m_mapCache.put(stylesheet,stylesheetTFRM);
			}
		}
		catch(Exception e)
		{
			Log.msg('e', "TransformerError", "nosessid",
					e.getMessage());
		}
		
		return stylesheetTFRM;
	}

	// SessionBean implementations
	public void setSessionContext(SessionContext ctx)
	{
	}
	
	public boolean clearCache()
	{
		// Returns false if clearing throws, as when the map was never created.
		boolean rtn=true;
		
		try
		{
			m_mapCache.clear();
		}
		catch(Exception e)
		{
			rtn=false;
		}
		
		return rtn;
	}

	public void ejbActivate()
	{
		Log.msg('d', "TransformerCacheEJB", "","ejbActivate called");
	}
	
	/**
	 * This is called thru the create()
	 */
	
	public void ejbCreate()
	{
		// getTransformer compiles with the factory made here, so lookups need create() to have run
		// first.
		tFactory = TransformerFactory.newInstance();
		if(m_mapCache==null)
		{
			Log.msg('i', "TransformerCacheEJB", "","New cache created");
			m_mapCache = new HashMap(1);
		}
	}
	
	public void ejbPassivate()
	{
		Log.msg('d', "TransformerCacheEJB", "","ejbPassivate called");
	}
	
	public void ejbRemove()
	{
		Log.msg('d', "TransformerCacheEJB", "","ejbRemove called");
	}

	/**
	 * Any failure, including a null transformer, is logged at level 'd' and thrown to the caller
	 * as an EJBException.
	 */
	public void process(String stylesheet, String xml, OutputStream result,Properties params)
	{
		try
		{
			if (stylesheet == null || stylesheet.equals(""))
				throw new Exception("Invalid stylesheet name");
			if (xml == null || xml.equals(""))
				throw new Exception("Invalid xml string");
			if (result == null)
				throw new Exception("Outputstream is null");
			Transformer TrfmXSL = getTransformer(stylesheet,"en");
			
			if(props!=null)
				TrfmXSL.setOutputProperties(props);
			
			// Each entry of params becomes a stylesheet parameter named by its key.
			if(params!=null)
			{
				Enumeration enumeration = params.keys();
				String name=null;
				String value=null;
				while (enumeration.hasMoreElements())
				{
				name = (String) enumeration.nextElement();
				value = params.getProperty(name);
				TrfmXSL.setParameter(name,value);
				}
			}
		
			TrfmXSL.transform(new StreamSource(new StringReader(xml)),
					new StreamResult(result));
			// The Transformer is shared through the cache, so its parameters are cleared to keep
			// them from reaching the next call on the same stylesheet.
			TrfmXSL.clearParameters();
		}
		catch (Exception e)
		{
			Log.printStackTrace('d', "TransformerCacheEJB",
					"FORCE", e);
			Log.msg('d', "TransformerCacheEJB", "", e.getMessage());
			Log.msg('d', "TransformerCacheEJB", "FORCE", xml);
			Log.msg('d', "TransformerCacheEJB", "FORCE",
					stylesheet);
			Log.msg('d', "TransformerCacheEJB", "FORCE", "");
			throw new javax.ejb.EJBException(e);
		}
	}
	
	private boolean loadCache(String dirname)
 	{
		Transformer stylesheetTFRM=null;
		String stylesheet=null;
		File dir=new File(dirname);	
		if(dirname==null)
			dirname="./xsl/";
		try
		{
			File[] files=dir.listFiles();
			for(int i=0;files[i]!=null;i++)
			{
				File f=files[i];
				if(f.isFile())
				{
					if(f.getName().substring(f.getName().indexOf('.'))=="*.xsl")
					{
						stylesheet=f.getName();
						stylesheetTFRM = tFactory.newTransformer(new StreamSource(stylesheet));
						Log.msg('i', "TransformerCacheEJB", "",
								"New transformer created and cached at runtime for "+stylesheet);
						m_mapCache.put(stylesheet,stylesheetTFRM);					
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.msg('e', "TransformerCacheEJB", "", e.getMessage());
		}	
		return true;
	}
}

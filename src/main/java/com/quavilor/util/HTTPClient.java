/*
 * Fetches a URL over HTTP and wraps the result in an HttpClientResponse. Every loadURL and postURL
 * overload calls the six-argument loadURL. That method may return a cached response; otherwise it
 * sends a GET, or a POST whose body is the URL's query string, with default and caller-supplied
 * headers. It then flags a redirect when the final URL's path or query differs from the request,
 * and may store the response in the shared static cache. validateURL works on its own: it opens
 * the URL and reports whether the status line shows 200 within about ten seconds.
 */
package com.quavilor.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

public class HTTPClient
{
	/**
	 * Static, unsynchronized and shared by all callers; keyed by URL string and read only when it
	 * is non-null and usecache is true.
	 */
	protected static HashMap m_urlCache = null;
	
	/**
	 * These overloads differ only in which of output and headers they pass; each delegates with
	 * doPost false, so they always issue a GET.
	 */
	public static HttpClientResponse loadURL(String url, String sessionid,
		boolean usecache, Properties headers) throws Exception
	{
		return loadURL(url, sessionid, usecache, null, false, headers);
	}
	
	public static HttpClientResponse loadURL(String url, String sessionid,
		boolean usecache, File output, Properties headers) throws Exception
	{
		return loadURL(url, sessionid, usecache, output, false, headers);
	}
	
	public static HttpClientResponse loadURL(String url, String sessionid,
		boolean usecache) throws Exception
	{
		return loadURL(url, sessionid, usecache, null, false, null);
	}
	
	public static HttpClientResponse loadURL(String url, String sessionid,
		boolean usecache, File output) throws Exception
	{
		return loadURL(url, sessionid, usecache, output, false, null);
	}
	
	public static HttpClientResponse loadURL(String url, String sessionid,
		boolean usecache, File output, boolean doPost, Properties headers) throws Exception 
	{
		try 
		{
			// A cache hit returns the stored response object itself, with no network traffic.
			if (m_urlCache != null)
			{
				if (usecache)
				{
					if (m_urlCache.containsKey(url))
						return (HttpClientResponse)m_urlCache.get(url);
				}
			}
			
			int param=url.indexOf("?");
			String post = "";
			if (doPost && param>0)
			{
				post = url.substring(param + 1);
				url = url.substring(0,param);
			}
			
			URL myURL = new URL (url);
		    // Open a connection to that URL.
			
			HttpURLConnection conn = 
				(HttpURLConnection) myURL.openConnection();
			
			if (conn==null)
			{
				Log.msg('d', "HTTPClient", sessionid, 
					"Connection could not be made");
				return null;
			}
			
			conn.setRequestProperty("User-Agent", "Quavilor HTTPClient (" + 
				System.getProperty("os.name") + "; " +
				System.getProperty("os.version") + "; " +
				System.getProperty("user.language") + "-" +
				System.getProperty("user.region") + ") epixtech");
			
			conn.setRequestProperty("Accept-Language", 
				System.getProperty("user.language") + "-" +
				System.getProperty("user.region"));
			
			// A POST requested on a URL with no query, or an empty one, falls through to the GET
			// branch.
			if (doPost && !post.equals(""))
			{
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("server-protocol","HTTP/1.1");
				conn.setRequestProperty("content-type","application/x-www-form-urlencoded");
				if (headers!=null)
				{
					// Caller headers are set after the defaults, so one with the same key replaces
					// the default value.
					Set set = headers.keySet();
					Object [] o = set.toArray(); 
					for (int h=0;h<o.length;h++) 
					{
						String name = (String)(o[h]);
						String value = (String)headers.get(name);
						conn.setRequestProperty(name, value);
					}
				} //if (headers!=null)
				conn.setAllowUserInteraction( true );
				conn.setDefaultUseCaches( false );
				conn.setDoInput( true );
	            // setFollowRedirects is static and changes the setting for every HttpURLConnection
	            // in the JVM, not just this one.
	            HttpURLConnection.setFollowRedirects(true);
	            DataOutputStream out = 
	            	new DataOutputStream ( conn.getOutputStream() );
	            Log.msg('d', "HTTPClient", sessionid, "Sending POST: "+post);
	            // writeBytes keeps only the low byte of each char, so the body must already be
	            // URL-encoded ASCII.
	            out.writeBytes ( post );
	            out.flush();
	            out.close();
	            
			} //if (doPost)
			else
			{
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setDefaultUseCaches(false);
				HttpURLConnection.setFollowRedirects(true);
				conn.setRequestProperty ( "Content-type", "text/plain" );
				if (headers!=null)
				{
					Set set = headers.keySet();
					Object [] o = set.toArray(); 
					for (int h=0;h<o.length;h++) 
					{
						String name = (String)(o[h]);
						String value = (String)headers.get(name);
						conn.setRequestProperty(name, value);
					}
				}
				conn.connect();
			}
			
			conn.disconnect();
			HttpClientResponse clientResponse = new HttpClientResponse(conn, output,
				sessionid);
			
			try
			{
				
				// try to determine if URL was redirected:
				URL newURL = conn.getURL();
				// Redirect detection compares the connection's final URL with the requested one;
				// any error here is swallowed so it never blocks returning the response.
				String query = newURL.getQuery();
				String path = newURL.getPath();
				if (path!=null)
				{
					if (!path.equals(myURL.getPath()))
					{
						Log.msg('d', "HTTPClient", sessionid, "Query '"+url+"' was redirected to '"+path+"'");
						if (clientResponse!=null)
						{
							clientResponse.setWasRedirected(true);
							clientResponse.setRedirectedURL(path);
						}
					}
				}
				if (query!=null)
				{
					if (!query.equals(myURL.getQuery()))
					{
						Log.msg('d', "HTTPClient", sessionid, "Query '"+post+"' was redirected to '"+query+"'");
						if (clientResponse!=null)
						{
							clientResponse.setWasRedirected(true);
							// If both path and query differ, the query is stored last and is the
							// value left in redirectedURL.
							clientResponse.setRedirectedURL(query);
						}
					}
				}
			}
			catch (Exception e) { /* ignore errors */ }
			
			if (usecache)
			{
				try
				{
					// Eviction runs after the put: at 11 entries it removes the first key in
					// HashMap iteration order, which is not tied to insertion order; any failure
					// here is ignored.
					m_urlCache.put(url, clientResponse);
					if (m_urlCache.size()>10)
					{
						// remove the 1st one:
						Set set = m_urlCache.keySet();
						Object [] o = set.toArray(); 
						m_urlCache.remove(o[0]);
					}
				}
				catch (Exception e) { /* non-critical, soft fail */ }
			} //if (usecache)
			
			return clientResponse;
			
		} catch (MalformedURLException me) {
			// MalformedURLException must be caught before its superclass IOException; both paths
			// return a failed response with code 500 instead of throwing, while other exceptions
			// reach the caller.
			Log.msg('e', "HTTPClient", sessionid, "Malformed: "+me.getMessage());
			Log.printStackTrace('d', "HTTPClient", sessionid, me);
			HttpClientResponse clientResponse = new HttpClientResponse();
			clientResponse.setWasSuccessful(false);
			clientResponse.setErrorCode(500);
			clientResponse.setExceptionMsg(me.getMessage());
			return clientResponse;
		} catch (IOException ioe) {
			Log.msg('e', "HTTPClient", sessionid, "IOException found in getting url: "+url+
				". "+ioe.getMessage());
			HttpClientResponse clientResponse = new HttpClientResponse();
			clientResponse.setWasSuccessful(false);
			clientResponse.setErrorCode(500);
			clientResponse.setExceptionMsg(ioe.getMessage());
			return clientResponse;
		}
	} //loadURL
	
	public static void main(String [] args)
	{
	} //main
	
	/**
	 * Posts the request to the specified url.
	 * @param url The target URL; the query part is sent as the POST body
	 * @param sessionid Session id used for logging
	 * @param usecache TRUE to use the response cache
	 * @param headers Additional request headers, if any
	 */
	public static HttpClientResponse postURL(String url, 
		String sessionid, boolean usecache, Properties headers) 
		throws Exception
	{
		return loadURL(url, sessionid, usecache, null, true, headers);
	}
	
	/**
	 * Same as loadURL with doPost true, so the URL's query becomes the POST body.
	 */
	public static HttpClientResponse postURL(String url, 
		String sessionid, boolean usecache, File output, Properties headers) 
		throws Exception
	{
		return loadURL(url, sessionid, usecache, output, true, headers);
	}
	
	public static HttpClientResponse postURL(String url, 
		String sessionid, boolean usecache, File output) 
		throws Exception
	{
		return loadURL(url, sessionid, usecache, output, true, null);
	}
	
	public static boolean validateURL(String url, String sessionid)
	{
		try
		{
			// Null or empty input is rejected before any connection is attempted.
			if (url==null || url.equals(""))
				return false;
			
			URL myUrl = new URL(url);
			Log.msg('d', "HTTPClient", sessionid, "Opening connection...");
			URLConnection conn = myUrl.openConnection();
			
			if (conn==null)
			{
				Log.msg('d', "HTTPClient", sessionid, 
					"Connection could not be made");
				return false;
			}
			
			// getInputStream sends the request; for an HTTP URL an error status makes it throw an
			// IOException, which ends in false below.
			InputStream in = conn.getInputStream();
			
			// waited counts 10 ms sleeps, so the limit of 1000 gives about ten seconds; a body
			// with no bytes available in that time yields false even for a 200 status.
			int waited=0;
			while(true)
			{
				if(in.available()>0){
					// Header field 0 is the status line, e.g. "HTTP/1.1 200 OK", where " 200" is
					// found at index 8, so the result is true.
					String errCode = conn.getHeaderField(0);
					if (errCode == null)
					{
						Log.msg('d', "HTTPClient", sessionid, 
							"Unable to get header");
						return false;
					}
					else if (errCode.indexOf(" 200")>0)
					{
						Log.msg('d', "HTTPClient", sessionid, 
							"Error code is="+errCode);
						return true;
					}
					else
					{
						Log.msg('d', "HTTPClient", sessionid, 
							"Error code is="+errCode);
						return false;
					}
				}
				else{
					//wait for a maximum of 10 seconds
					try{
						Thread.sleep(10); waited++;
					}catch(Exception e){}
					if(waited>1000)
					{
						Log.msg('d', "HTTPClient", sessionid, 
							"Timed out waiting for InputStream to become available");
						return false;
					}
				}
				
			}
			
		}
		catch (MalformedURLException me)
		{
			Log.printStackTrace("HTTPClient", me);
		}
		catch (IOException ioe)
		{
			// treated as an invalid URL
		}
		return false;
	} //validateURL
	
}

package com.quavilor.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Class to hold the results of a HTTPClient call. Also provided utility methods that should help clean up
 * some silly calls that need to be made to the java.HTTP.URLConnection class.
 *   
 */
public class HttpClientResponse {

	protected HashMap m_header = null;
	protected int m_errCode = 0;
	protected String m_errCodeMsg = "";
	protected String m_data = "";
	protected String m_exception = "";
	protected boolean m_success = false;
	protected File m_file = null;
	protected String m_redirectedURL = "";
	protected boolean m_redirected = false;
	
	// Cookies retained from the HTTP calls.
	private HashMap theCookies = new HashMap();
		
	/**
	 * Empty constructor.
	 */
	public HttpClientResponse() {
		super();
		m_header= null; 
		m_errCode = 0; 
		m_errCodeMsg = "";
		m_data = "";
		m_exception = "";
		m_success = false;
		m_file = null;
		m_redirectedURL = "";
		m_redirected = false;
	}

	/**
	 * Constructor.
	 * 
	 * NOTE: We have to cast the URLConnection to a HttpURLConnection so we can get the response code and 
	 * response messages. However for URLConnections other than HTTP type you will not be able to get these
	 * fields using this method.
	 * 
	 * The constructor reads the response sent back by the http connection and populates
	 * it's fields.
	 * 
	 * @param conn existing URLConnection of type HTTP to process by the class.
	 * @param file (may be null). If it is non-null it indicates that the 
	 * return data should be written to this file.
	 * @param sessionInfo session identifier used for logging.
	 */
	public HttpClientResponse(URLConnection conn, File file, String sessionInfo) {
		
		InputStream is;
		try {

			is = conn.getInputStream();
			
			// sometimes is.available fails to be true, wait up to about a minute
			int tries = 0;
			while( is.available()<=0 ) {
				try {
				  Thread.sleep(10);					
				  tries++;
				} catch(Exception e) {}				
				if( tries>6000 ) {
					Log.msg('e', "HTTPClient", sessionInfo, "Timed out waiting for InputStream to become available");
					m_exception = "Timed out waiting for InputStream to become available";
					break;
				}
			}				
			
			m_file = file;
			m_header = new LinkedHashMap();	// in the order the server sent them
						
				// cast back to http to get error code and message
				java.net.HttpURLConnection hConn = (java.net.HttpURLConnection)conn;
				try {
				  m_errCode = hConn.getResponseCode();
				  m_errCodeMsg = hConn.getResponseMessage();
				} catch( Exception ex ) {
				  // Fall back to parsing the error code and message
				  // out of the Http status line.
				  String e = conn.getHeaderField( 0 );
				  StringTokenizer st = new StringTokenizer( e );
				  if( st.hasMoreTokens()) st.nextToken();
				  if( st.hasMoreTokens()) {	
					 try {
				       m_errCode = Integer.parseInt( st.nextToken() );					 	
	 			     } catch( Exception je ){
	 			     	m_errCode = 404;
	 			     }
	 				   				 
				  }
				  // just in case the content will contain spaces in it, must read
				  // the rest of the string as the Http error code message
				  while( st.hasMoreTokens()) {
				  	m_errCodeMsg = m_errCodeMsg + st.nextToken() + " ";
				  }
			    }
				
				// get out the header
				try {
				  String e = conn.getHeaderField( 0 );
				  int i = 1;
				  
				  while( null != e ) {
				    e=conn.getHeaderFieldKey( i );
				  	m_header.put( e, conn.getHeaderField( i ) );
				  	i++;
				  } //end while
				} catch(Exception eX) {
				}
				
				if( m_errCode==0 ) {
				  Log.msg('d', "HTTPClient", sessionInfo, "Unable to get header" );
				}
				
				if( m_errCode==200 ) {
				  // means we have a hit
				  Log.msg('d', "JSPHandler", sessionInfo, "We have a good url" );
				  if( file == null ) {
				    // load up the return data buffer
				    try {
				      m_data = new String(read(is));				      
				      is.close();						      
				    } catch( Exception e ) {
				      Log.msg( 'e', "HttpClientResponse:HttpClientResponse()", sessionInfo, "Exception Reading data from Enhanced Content Provider" );
					  Log.printStackTrace(e);
					  // not successful: handled as the other I/O failures below
					  throw new IOException( e.getMessage() );
				    }				
				    
				    Log.msg('d', "HTTPClient", sessionInfo, "HTML: " + m_data );
				  } else { 
				    // need to create a I/O stream to write this data out
					BufferedInputStream bis = new BufferedInputStream( is );
					BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream( file ) );
				    byte [] buff = new byte[ 2048 ];
				    int bytesRead=0;
				    while( -1 != (bytesRead = bis.read( buff, 0, buff.length )) ) {	
					  bos.write( buff, 0, bytesRead);
				    }
					bos.flush();
					try { bis.close(); }catch(Exception bisEx){}
					
					try { bos.close(); }catch(Exception bosEx){}
				  }
				  m_success = true;
				} else {
				  Log.msg('d', "HTTPClient", sessionInfo, "Error code is=" + m_errCode );
				}
		} catch( MalformedURLException me ) {
		  Log.msg( 'd', "HTTPClient", sessionInfo, "Malformed: " + me.getMessage() );	
		  Log.printStackTrace( 'd', "HTTPClient", sessionInfo, me );
		  m_exception = me.getMessage();	
		} catch( IOException ioe ) {
		  Log.msg( 'e', "HTTPClient", sessionInfo, "IOException: " + ioe.getMessage());
		  Log.printStackTrace( 'd', "HTTPClient", sessionInfo, ioe );
		  m_exception = ioe.getMessage();
		}
		
		// read and save cookies
		readCookies(conn);
	}

	/**
	 * Set the success status of this object.
	 * 
	 */
	public void setSuccessful(boolean success){
		m_success = success;
	}
	
	/**
	 * Reads all the data from the inputstream and returns it as a byte[].
	 */ 
	public static byte[] read( InputStream stream ) throws java.io.IOException {
		int length;
		BufferedInputStream bis = new BufferedInputStream( stream );
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		while( (length = bis.read(b) ) > 0 ) {
			byteArray.write( b, 0, length );
		}
		byteArray.flush();
		try { 
			byteArray.close();
		}catch( Exception e ) {
			Log.msg('e', "HTTPClient", "FORCE", "Error closing output stream: " + e.getMessage());	
		}
		return byteArray.toByteArray();
	}

	/**
	 * Get the error code.
	 * 
	 * Only available if the URLConnection that is passed into the constructor is of type HTTP.
	 * 
	 * @return int the error code returned by the http response.
	 */
	public int getErrorCode() {
		return m_errCode;
	}

	public String getErrorCodeMsg() {
		return m_errCodeMsg;
	}

	/**
	 * Return the exception message if one has been encountered.
	 * 
	 * @return String the exception message of the exception if one has been encountered.
	 */
	public String getExceptionMsg() {
		return m_exception;
	}

	/**
	 * Get the output file.
	 * 
	 * The file that was passed in as a param to the class on construction.
	 * 
	 * @return File the file passed into the class on construction.
	 */
	public File getFile() {
		return m_file;
	}

	/**
	 * Get a header field by name.
	 * 
	 * @param headerName String name of the header field whose value needs to be returned.
	 * @return String value of the header field.
	 */
	public String getHeaderByName(String headerName) {
		if( m_header==null ) {
			return null;
		}
		if( m_header.containsKey(headerName) ) {
			return (String)m_header.get(headerName);
		}
		return null;
	}

	/**
	 * Get a header field by posistion.
	 * 
	 * @param index position of the header field.
	 * @return String value of the field at the passed in position.
	 */
	public String getHeaderByPos(int index) {
		if( m_header==null ) {
			return null;
		}
		Set set = m_header.keySet();
		Object [] o = set.toArray();
		if( o.length > index ) {
			return (String)m_header.get( o[index] );
		}
		return null;
	}

	/**
	 * Return the response from the http call.
	 * 
	 * @return String the response from the http call.
	 */
	public String getResponse(){
		return m_data;
	}

	/**
	 * Get the redirected URL. 
	 * 
	 * @return String the redirected URL.
	 */
	public String getRedirectedURL() {
		return m_redirectedURL;
	}

	/**
	 * Whether this call was redirected.
	 * 
	 * @return boolean wether the call was redirected.
	 */
	public boolean getWasRedirected() {
		return m_redirected;
	}
	
	/**
	 * Set the error code of this object.
	 * 
	 * @param code integer error code from the http call.
	 */
	public void setErrorCode(int code) {
		m_errCode = code;
	}

	/**
	 * Set the exception message of this object.
	 * 
	 * @param msg String message recieved as the result of an exception.
	 */
	public void setExceptionMsg(String msg) {
		m_exception =  msg;
	}

	/**
	 * Set the redirected URL of this object.
	 * 
	 * @param url String the redirected URL.
	 */
	public void setRedirectedURL(String url) {
		m_redirectedURL = url;
	}

	/**
	 * Set whether this URLConnection call was redirected.
	 * 
	 * @param value boolean indicating whether the links was redirected.
	 */
	public void setWasRedirected(boolean value){
		m_redirected = value;
	}

	/**
	 * Set if the referenced call was successful.
	 * 
	 * @param value boolean indicating wether the referenced call was successful.
	 */
	public void setWasSuccessful(boolean value) {
		m_success = value;
	}

	/**
	 * Return whether the call was successful.
	 * 
	 * @return boolean - whether the call was successful.
	 */
	public boolean wasSuccessful() {
		return m_success;
	}
	
	/**
	 * Reads and stores the cookies from the HttpURLConnection
	 */
	private void readCookies(URLConnection urlConn) {
		
		theCookies.clear();
		String aCookie;
		
		for (int i=1; (urlConn.getHeaderFieldKey(i))!=null; i++) {
			if((urlConn.getHeaderFieldKey(i)).equals("Set-Cookie")) {
				String hdrString = urlConn.getHeaderField(i);
				StringTokenizer st = new StringTokenizer(hdrString,",");
				
				while (st.hasMoreTokens()) {
					String s = st.nextToken();
					//break it down
					int index = s.indexOf(";");
					if(index != -1) aCookie = s.substring(0,index);
					else aCookie = s;
					
					//split into name, value pairs
					int j = aCookie.indexOf("=");
					if(j != -1) { 
						if(! theCookies.containsKey(aCookie.substring(0,j))) 							theCookies.put(aCookie.substring(0,j), aCookie.substring(j+1));
					}
				}
			}
		}
	}
	 
	public Collection getCookies() {return theCookies.entrySet();}
}

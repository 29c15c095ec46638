package com.quavilor.util;

public class IpacAlert {

	/**
	 * Build the XML for an IPAC alert: <alert><message></message></alert>
	 *  -- if the alert has a key and is translatable, append the translated string.
	 *  -- otherwise just show the raw message. 
	 * @param alertMsg - the unformatted alert message to parse
	 * @param lang - the language to translate message keys into.
	 * @return - an XML-style string containg the alert message, translated as necessary.
	 */
	public static String createAlertXML( String alertMsg, String lang ) {
		
		StringBuffer xml = new StringBuffer( );
		String expandedAlertMsg = "";
		
		// try to translate this alert if it's a single message key.
		// if for any reason we do fill the alert message, just display
		// the message as it stands.
		try {
			expandedAlertMsg = expandAlertMessage( alertMsg, lang );
		} catch ( Exception e ) {
			expandedAlertMsg = alertMsg;
		}
		
		xml.append("<alert>");
		xml.append("<message>" + expandedAlertMsg + "</message>");
		xml.append("</alert>");
		
		return( xml.toString() );
	}
	

	/**
	 * Takes an alert message that is either straight text or a message key.
	 * If it is a "~message_key~" then see if it's translatable.
	 * If it is translatable, return the translated string.
	 * Mixed strings are not known for sure, so assume they have all the info as is.
	 * @param alertMsg the alert message to expand
	 * @param lang the language to translate into; "eng" if empty
	 * @return the expanded alert message
	 * @throws Exception 
	 */
	protected static String expandAlertMessage( String alertMsg, String lang ) throws Exception {
		
		StringBuffer expandedAlertMsg = new StringBuffer( );
		String alertMsgKey = "";
		int curPos = 0;
		int alertMsgLen = alertMsg.length();
		int begKeyPos = 0;
		int endKeyPos = 0;
		char curChar;
		
		if( lang.equals( "" ) ) lang = "eng";
			
		try {
			if( alertMsgLen < 1 ) return( "" );
			if( alertMsg.indexOf( "~" ) < 0 ) return( alertMsg );
			
			while( curPos < alertMsgLen ) {
				
				curChar = alertMsg.charAt( curPos );
				
				if( curChar == '~' ) {
					
					begKeyPos = ( curPos + 1 );
					if( begKeyPos > alertMsgLen ) {
						curPos = alertMsgLen;
						break;
					}
					endKeyPos = alertMsg.indexOf( "~", begKeyPos );
					if( endKeyPos < 0 ) {
						endKeyPos = ( alertMsgLen - 1 );
					} else {
						endKeyPos -= 1;
					}
					if( endKeyPos >= alertMsgLen ) {
						alertMsgKey = alertMsg.substring( begKeyPos );
					} else if ( endKeyPos < begKeyPos ) {
						alertMsgKey = "";
					} else {
						alertMsgKey = alertMsg.substring( begKeyPos, ( endKeyPos + 1 ) );					
					}
					
					String descr = "";
					try {
						descr = StringEx.getCachedString( alertMsgKey, lang ); 
					} catch( Exception e ) { 
						
						Log.msg('e', "IpacException", "0", "Unable to look up the cached string.");
						expandedAlertMsg.append(alertMsg);
					}
					if( descr != null && ( ! descr.equals( "" ) ) ) {
						expandedAlertMsg.append( descr );
					} else {					
						expandedAlertMsg.append( alertMsgKey );
					}
					
					curPos = ( endKeyPos + 2 );
					
				} else {
					
					expandedAlertMsg.append( curChar );
					curPos += 1;									
				}
				
			}
			
		} catch( Exception e ) {
			throw e;
		}
		
		return( expandedAlertMsg.toString() );
	}
	
}

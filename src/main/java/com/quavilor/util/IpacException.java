package com.quavilor.util;

import java.rmi.RemoteException;
import java.util.Random;

/**--------------------------------------------------------------------------------
 * Name: IpacException
 *
 * Desc: A class that defines an API for generic exception
 * handling and error messaging.
 * 
 *--------------------------------------------------------------------------------
 */

public class IpacException
    extends RemoteException
{
	
	private static long m_Seed = 0;
	
	private String m_ClassName = "";
	private String m_MethodName = "";
	private String m_SessionId = "";
	private String m_ErrMsg = "";
	private String m_DetailedErrMsg = "";
	private String m_ErrorTrackingKey = "";
	private String m_ExpandedErrMsg = "";
	private Exception m_Exception;
	private char m_Severity;

	/*
	 * Constructor
	 */
	public IpacException(char severity, 
			 String  className,
			 String  methodName, 
			 String  sessionId,
			 String  errMsg,
			 String  detailedErrMsg)
	{
		m_Severity = severity;
		if (className == null)
			m_ClassName = "";
		else
			m_ClassName = className;

		if (methodName == null)
			m_MethodName = "";
		else
			m_MethodName = methodName;

		if (sessionId == null)
			m_SessionId = "";
		else
			m_SessionId = sessionId;
	
		if (errMsg == null)
			m_ErrMsg = "";
		else
			m_ErrMsg = errMsg;
	
		if (detailedErrMsg == null)
			m_DetailedErrMsg = "";
		else
			m_DetailedErrMsg = detailedErrMsg;
	
		m_Exception = null;
			
		this.post();
	}

	/*
	 * Constructor
	 */
	public IpacException(char severity, 
			 String  className,
			 String  methodName, 
			 String  sessionId,
			 String  errMsg,
			 String  detailedErrMsg,
			 Exception  excptn)
	{
		m_Severity = severity;
		if (className == null)
			m_ClassName = "";
		else
			m_ClassName = className;

		if (methodName == null)
			m_MethodName = "";
		else
			m_MethodName = methodName;

		if (sessionId == null)
			m_SessionId = "";
		else
			m_SessionId = sessionId;
	
		if (errMsg == null)
			m_ErrMsg = "";
		else
			m_ErrMsg = errMsg;
	
		if (detailedErrMsg == null)
			m_DetailedErrMsg = "";
		else
			m_DetailedErrMsg = detailedErrMsg;
	
		m_Exception = excptn;
			
		this.post();
	}

	/*
	 * Method : getXML
	 * Desc   : Returns the exception contents as a string of concatenated XML tags.
	 */
	public String getXML(String lang)
	{
		String retVal = "";
		
		//
		// expand the error message text
		//
		try
		{
			m_ExpandedErrMsg = expandErrorMessage(m_ErrMsg, lang);
			
			//
			// If we could not find the error in the given language, and this is not
			// the english language, then we will attempt to find the English version
			// the message.  If finding the English version of the message still
			// doesn't work, we will fall back to the original error message.
			//
			if ((m_ExpandedErrMsg == null || m_ExpandedErrMsg.equals("")) 
				&& !lang.equals("eng"))
			{
				// look for the English version of the message
				m_ExpandedErrMsg = expandErrorMessage(m_ErrMsg, "eng");
			}
			if (m_ExpandedErrMsg == null || m_ExpandedErrMsg.equals(""))
			{
				// fall back to the original error message
				m_ExpandedErrMsg = m_ErrMsg;
			}
		}
		catch (Exception e)
		{
			Log.msg('e', "IpacException", "0", "Unable to get text of error message.");
			m_ExpandedErrMsg = m_ErrMsg;
		}
		
		//
		// construct the XML response
		//
		StringBuffer xml = new StringBuffer();
		xml.append("<error>");
		xml.append("<severity>" + m_Severity + "</severity>");
		xml.append("<classname>" + StringEx.webNormalize(m_ClassName) + "</classname>");
		xml.append("<methodname>" + StringEx.webNormalize(m_MethodName) + "</methodname>");
		xml.append("<message>" + StringEx.webNormalize(m_ExpandedErrMsg) + "</message>");
		xml.append("<detail>" + StringEx.webNormalize(m_DetailedErrMsg) + "</detail>");
		xml.append("<tracking_key>" + m_ErrorTrackingKey + "</tracking_key>");
		xml.append("<session_id>" + StringEx.webNormalize(m_SessionId) + "</session_id>");
		if (m_Exception == null)
			xml.append("<exception></exception>");
		else
			xml.append("<exception>" + StringEx.webNormalize(m_Exception.getMessage()) + "</exception>");
		xml.append("</error>");
		retVal = xml.toString();
		
		return retVal;
	}

	/*
	 * Protected Method : getUniqueKey
	 * Desc             : Returns a randomly generated unique ID, consisting
	 *                    of a timestamp plus a random string of characters.
	 */
	protected static String getUniqueKey()
	{
		String retVal = "";
		Long curMillis = new Long(System.currentTimeMillis());
	
		String s_uniqueKey = curMillis.toString();
		String s_originalKey = s_uniqueKey;
		
		Random randomValues = new Random(m_Seed++);
		int randomPos = 0;
		int randomValue = 64;
		for (int ii = 0; ii < 3; ii++)
		{
			randomPos = (Math.abs(randomValues.nextInt())%10)+1;
			randomValue = (Math.abs(randomValues.nextInt())%26)+65;
			s_uniqueKey = s_uniqueKey.substring(0, randomPos) + (char)randomValue + s_uniqueKey.substring(randomPos);
		}
		retVal = s_uniqueKey;
		return retVal;
	}
	
	/*
	 * Public Method : post
	 * Desc          : Sets the tracking number, error severity, and 
	 *                 message contents in the error handling subsystem.
	 */
	public void post()
	{
		String expandedErrMsg = "";
		String expandedDetailedErrMsg = "";

		m_ErrorTrackingKey = IpacException.getUniqueKey();

		//
		// post the key, error subject, and message text
		// in the error handling subsystem.
		//

		//
		// post only the English version of the message to the Log file
		//
		try
		{
			expandedErrMsg = expandErrorMessage(m_ErrMsg, "eng");
		}
		catch (Exception e)
		{
			Log.msg('e', "IpacException", "0", "Unable to get text of error message.");
			expandedErrMsg = m_ErrMsg;
		}

		Log.msg(m_Severity, m_ClassName + ":" + m_MethodName, m_SessionId,
				m_ErrorTrackingKey + ": " + expandedErrMsg);
		
		Log.msg(m_Severity, m_ClassName + ":" + m_MethodName, m_SessionId,
				m_ErrorTrackingKey + ": " + m_DetailedErrMsg);

		
		//
		// log the original Java exception
		//
		if (m_Exception != null)
			Log.msg(m_Severity, m_ClassName + ":" + m_MethodName, "",
					m_ErrorTrackingKey + ": " + m_Exception.getMessage());

		//
		// Print a stack trace for fatal errors
		//
		if (m_Severity == 'f')
	    	Log.printStackTrace(new Exception());
	}

	/*
	 * Public Method: expandErrorMessage
	 * Desc         : Expands an un-expanded message (which contains keywords instead of
	 *                actual language-specific error message text) into its expanded text
	 *                form (without keywords).
	 */
	public static String expandErrorMessage(String errMsg, String lang)
	{
		StringBuffer expandedErrMsg = null;
		
		try
		{
			expandedErrMsg = new StringBuffer();
			
			String errMsgKey = "";
			int errMsgLen = errMsg.length();
			int begKeyPos = 0;
			int endKeyPos = 0;
			
			if (errMsgLen < 1)
				return "Error message is empty.";
	
			//
			// Quick check: if the error message does not contain the '~' delimiter character
			// then return the raw error message immediately, since
			// all keyword-based error messages should have at least 1 '~' delimiter.
			//
			if (errMsg.indexOf("~") < 0)
				return errMsg;
			
			//
			// A '~' delimiter means that the message contains keywords which must
			// be replaced with their actual value.
			// Step through the message string char by char performing replacements.
			//
			for (int curPos=0; curPos<errMsgLen; )
			{
				char curChar = errMsg.charAt(curPos);
			
				if (curChar == '~')
				{
					begKeyPos = curPos + 1;

					// stop if the keyword would start past the end of the message
					if (begKeyPos > errMsgLen)
					{
						curPos = errMsgLen;
						break;
					}
					
					// There are two scenarios regarding the ending keyword delimiter
					// in a keyword error message.
					//   1) There is an ending keyword delimiter
					//   2) There is no ending keyword delimiter
					// If there is no ending delimiter, we will assume that the
					// rest of the error message is a string keyword to find.
					
					endKeyPos = errMsg.indexOf("~", begKeyPos);
					if (endKeyPos < 0)
						endKeyPos = errMsgLen - 1;
					else
						// adjust the ending key pos since we started looking right
						// after the beginning delimiter
						endKeyPos--;
					
					// handle a bad endKeyPos
					if (endKeyPos >= errMsgLen)
						errMsgKey = errMsg.substring(begKeyPos);
					else if (endKeyPos < begKeyPos)
						errMsgKey = "";
					else
						// We add 1 to endKeyPos because substring() does not
						// include endKeyPos as part of the substring.
						errMsgKey = errMsg.substring(begKeyPos, endKeyPos+1);
			
					//
					// Given the error message keyword, look in our cache
					// for a syntactically matching value/message.
					//
					String descr = "";
					try
					{
						descr = StringEx.getCachedString(errMsgKey, lang);
					}
					catch (Exception e)
					{
						Log.msg('e', "IpacException", "0", "Unable to look up the cached string.");
						expandedErrMsg.append(errMsg);
					}
					if (descr == null || descr.equals(""))
					{
						expandedErrMsg.append(errMsgKey);
					}
					else
					{
						expandedErrMsg.append(descr);
					}
		
					// Update the counter.
					// The endKeyPos varible holds the position of the last ending
					// '~' delimiter.  Update the cursor to point one character
					// after this position.
					curPos = endKeyPos + 2;
				}
				else
				{
					expandedErrMsg.append(curChar);
					curPos++;
				}
			}
		}
		catch (Exception e)
		{
			// the message could not be expanded
			return "";
		}
	
		return expandedErrMsg.toString();
	}

	/*
	 * Public Method: expandErrorMessage
	 * Desc         : Expands an un-expanded message (which contains keywords instead of
	 *                actual language-specific error message text) into its expanded text
	 *                form (without keywords).
	 *                The tokens array is used to expand tokens of the form "%x%" where
	 *                x is a number indexed at the constant "1" [such as "%1%", "%2%"].
	 *                The token "%x%" is replaced by the tokens array entry at position x-1.
	 */
	public static String expandErrorMessage(String errMsg, String lang, String[] tokens)
	{
		String msg = expandErrorMessage(errMsg, lang);
		
		StringBuffer buf = new StringBuffer(msg.length()*2);
		
		for (int i = 0; i < tokens.length; i++)
		{
			// tokens in our string always have the form "%x%" where x is a number
			String replToken = "%" + Integer.toString(i+1) + "%";
			int start = 0;
			int end = msg.indexOf(replToken);
			
			while (end != -1 && start <= msg.length())
			{
				buf.append(msg.substring(start, end));
				buf.append(tokens[i]);
				start = end + replToken.length();
				
				if (start <= msg.length())
				{
					end = msg.indexOf(replToken, start);
				}
			}

			if (start <= msg.length())
			{
				buf.append(msg.substring(start));
			}

			// carry the result forward so the next token is replaced in it
			msg = buf.toString();
			buf.setLength(0);
		}
		
		return msg;
	}
	
	/*
	 * Public Method : getException()
	 * Desc          : Retrieves the instance variable/Exception object passed in the 
	 *                 exception (if any).
	 */
	public Exception getException()
	{
		return m_Exception;
	}
}

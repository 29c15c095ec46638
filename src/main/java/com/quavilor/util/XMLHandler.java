package com.quavilor.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLHandler
{
	/**
	 * Returns the text of the first <tag> element in xml, or null when the xml does not parse or
	 * holds no such element.
	 */
	public static String extractTagData( String xml, String tag )
	{
		Document doc = Util.parseMessage( xml, "" );
		if( doc == null )
			return( null );
		Element element = Util.extractFirst( doc.getDocumentElement(), tag );
		return( element == null ? null : Util.getText( element ) );
	}
}

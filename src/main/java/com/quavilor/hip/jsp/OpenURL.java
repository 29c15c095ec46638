/*
 * Holds nine link properties as a plain serializable bean: each field has its own getter and
 * setter, none of them checks or converts a value, and any field not set keeps Java's default of
 * 0, null or false.
 */
package com.quavilor.hip.jsp;

/**
 * An external link of a search group, as read from EXTERNAL_LINK, for the pages to show.
 */
public class OpenURL implements java.io.Serializable
{
	private int linkType;
	private int openType;
	private String url;
	private String proxyAddress;
	private int proxyPort;
	private String label;
	private String imagePath;
	private int sequence;
	private boolean validation;

	public int getLinkType(){ return linkType; }
	public void setLinkType( int linkType ){ this.linkType = linkType; }
	public int getOpenType(){ return openType; }
	public void setOpenType( int openType ){ this.openType = openType; }
	/**
	 * Under JavaBeans naming, the property behind getURL and setURL is "URL", not "url", because
	 * the name's first two letters are capitals.
	 */
	public String getURL(){ return url; }
	public void setURL( String url ){ this.url = url; }
	public String getProxyAddress(){ return proxyAddress; }
	public void setProxyAddress( String proxyAddress ){ this.proxyAddress = proxyAddress; }
	public int getProxyPort(){ return proxyPort; }
	public void setProxyPort( int proxyPort ){ this.proxyPort = proxyPort; }
	public String getLabel(){ return label; }
	public void setLabel( String label ){ this.label = label; }
	public String getImagePath(){ return imagePath; }
	public void setImagePath( String imagePath ){ this.imagePath = imagePath; }
	public int getSequence(){ return sequence; }
	public void setSequence( int sequence ){ this.sequence = sequence; }
	/**
	 * This boolean is read through a get accessor rather than an is accessor, and bean
	 * introspection accepts either form.
	 */
	public boolean getValidation(){ return validation; }
	public void setValidation( boolean validation ){ this.validation = validation; }
}

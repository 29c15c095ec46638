/*
 * Checked exception carrying only a message; callers must catch it or declare it.
 */
package com.quavilor.util.configuration;

public class ConfigurationException extends Exception
{
	public ConfigurationException(String message)
	{
		super(message);
	}
}

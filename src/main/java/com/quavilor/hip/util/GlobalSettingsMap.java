package com.quavilor.hip.util;

/**
 * The web application's global settings, bound under "global.settings.map" in
 * NonSerializableFactory.
 */
public class GlobalSettingsMap
{
	private String defaultProfile;

	public GlobalSettingsMap( String defaultProfile )
	{
		this.defaultProfile = defaultProfile;
	}

	public String getDefaultProfile()
	{
		return defaultProfile;
	}
}

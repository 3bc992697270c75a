/*
 * Base for the configuration entries, holding the XML location each was read from, which
 * setLocation can replace.
 */
package com.belsanex.framework.am.config;

public class ConfigItem {
	private XMLFileLocation location;
	
	public XMLFileLocation getLocation() {
		return location;
	}
	
	public void setLocation(XMLFileLocation location) {
		this.location = location;
	}

	public ConfigItem(XMLFileLocation location) {
		this.location = location;
	}
}

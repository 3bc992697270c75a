/*
 * Common shape of properties and fields: a name, a reference string and an untyped value.
 */
package com.belsanex.framework.am.config;

public class PropertyLikeConfig extends ConfigItem {
	public PropertyLikeConfig(XMLFileLocation location) { super(location); }
	
	public String name;
	public String ref;
	public Object value;
}

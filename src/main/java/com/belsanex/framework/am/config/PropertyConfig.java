/*
 * Property-like entry that ObjectConfig files by whether its name is null.
 */
package com.belsanex.framework.am.config;

public class PropertyConfig extends PropertyLikeConfig {
	public PropertyConfig(XMLFileLocation location) { super(location); }
}

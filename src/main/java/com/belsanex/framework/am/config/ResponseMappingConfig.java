/*
 * Response mapping entry naming a target by ref, object or nested object, matched by class name or
 * string.
 */
package com.belsanex.framework.am.config;

public class ResponseMappingConfig extends ConfigItem {
	public ResponseMappingConfig (XMLFileLocation location) { super(location); }
	
	public String ref;
	public String id;
	public String object;
	public ObjectConfig nestedObject;
	public String matchClassName;
	public String matchString;
}

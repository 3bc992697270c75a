/*
 * Request mapping entry with a ref, id, target object and match class.
 */
package com.belsanex.framework.am.config;

public class RequestMappingConfig extends ConfigItem {
	public RequestMappingConfig (XMLFileLocation location) { super(location); }
	
	public String ref;
	public String id;
	public String object;
	public ObjectConfig nestedObject;
	public String matchClassName;
	/**
	 * -1 means no argument position, and ActionConfig indexes only values of 0 or more.
	 */
	public int arg = -1;
}

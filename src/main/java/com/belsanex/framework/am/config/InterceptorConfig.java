/*
 * Names an interceptor by ref or a stack by stackRef, and can carry an inline object
 * configuration.
 */
package com.belsanex.framework.am.config;

public class InterceptorConfig extends ConfigItem {
	public InterceptorConfig (XMLFileLocation location) { super(location); }
	
	public String ref;
	public String stackRef;
	public ObjectConfig object;
}

/*
 * Stores an import entry's id, local, file and properties attributes as raw strings.
 */
package com.belsanex.framework.am.config;

public class ImportConfig extends ConfigItem {
	public ImportConfig (XMLFileLocation location) { super(location); }
	
	public String id;
	public String local;
	public String file;
	public String properties;
}

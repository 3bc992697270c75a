/*
 * Holds one key and value pair, each as an untyped object.
 */
package com.belsanex.framework.am.config;

public class MapEntryConfig extends ConfigItem {
  public MapEntryConfig (XMLFileLocation location) { super(location); }
  
  public Object key;
  public Object value;
}

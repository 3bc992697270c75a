/*
 * Wraps a single map key held as an untyped object.
 */
package com.belsanex.framework.am.config;

public class MapKeyConfig extends ConfigItem {
  public MapKeyConfig (XMLFileLocation location) { super(location); }
  
  public Object key;
}

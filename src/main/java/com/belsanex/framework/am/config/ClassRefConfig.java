/*
 * Pairs an id with a class name, and OMConfig indexes it by that id.
 */
package com.belsanex.framework.am.config;

public class ClassRefConfig extends ConfigItem {
  public ClassRefConfig (XMLFileLocation location) { super(location); }
  
  public String id;
  public String className;
}

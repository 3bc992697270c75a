/*
 * Wraps one literal value as a string.
 */
package com.belsanex.framework.am.config;

public class ValueConfig extends ConfigItem {
  public ValueConfig (XMLFileLocation location) { super(location); }

  public String value;
}

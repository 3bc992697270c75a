/*
 * Property-like entry that ObjectConfig keeps in its separate field list.
 */
package com.belsanex.framework.am.config;

public class FieldConfig extends PropertyLikeConfig {
	public FieldConfig(XMLFileLocation location) { super(location); }
}

/*
 * Collects constructor arguments as property entries in the order addArg receives them, and
 * getArgList returns that same list object.
 */
package com.belsanex.framework.am.config;

import java.util.ArrayList;

public class ConstructorConfig extends ConfigItem {
	
	public ConstructorConfig (XMLFileLocation loc) {super(loc);}

	public ArrayList<PropertyConfig> getArgList() {
		return this.args;
	}

	public void addArg (PropertyConfig arg) {
		this.args.add(arg);
	}

	ArrayList<PropertyConfig> args = new ArrayList<PropertyConfig>();
}

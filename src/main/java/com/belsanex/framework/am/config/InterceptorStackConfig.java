/*
 * Groups interceptor entries under an id and keeps them in the order add receives them.
 * getInterceptorList returns that live list, and the id stays null until setId is called.
 */
package com.belsanex.framework.am.config;

import java.util.ArrayList;

public class InterceptorStackConfig extends ConfigItem {

	public InterceptorStackConfig (XMLFileLocation loc) {super(loc);}

	public ArrayList<InterceptorConfig> getInterceptorList() {
		return this.list;
	}

	public String getId() {
		return this.id;
	}

	public void add (InterceptorConfig cfg) {
		this.list.add(cfg);
	}

	public void setId (String id) {
		this.id = id;
	}
	
	private String id;
	private ArrayList<InterceptorConfig> list = new ArrayList<InterceptorConfig>();

}

/*
 * Describes a list to build: its elements in insertion order, plus a list class given as a name, a
 * reference, or both, each stored on its own.
 */
package com.belsanex.framework.am.config;

import java.util.ArrayList;

public class ListConfig extends ConfigItem {
  public ListConfig (XMLFileLocation location) { super(location); }

	public String getListClass() {
		return listClass;
	}
	
	public void setListClass (String listClass) {
		this.listClass = listClass;
	}

	public String getListClassRef() {
		return listClassRef;
	}
	
	/**
	 * Despite its parameter name, this sets listClassRef and leaves listClass as it was.
	 */
	public void setListClassRef (String listClass) {
		this.listClassRef = listClass;
	}

	/**
	 * Accepts any object with no type check, and keeps duplicates and their order.
	 */
	public void add (Object config) {
		listData.add(config);
	}
	
	public ArrayList<Object> getListData() {
		return this.listData;
	}
	
	ArrayList<Object> listData = new ArrayList<Object>();
	
	String listClass;
	String listClassRef;
}

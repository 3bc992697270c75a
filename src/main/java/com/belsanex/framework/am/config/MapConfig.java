/*
 * Describes a map to build: its entries in insertion order, plus a map class given as a name, a
 * reference, or both, each set on its own.
 */
package com.belsanex.framework.am.config;

import java.util.ArrayList;

public class MapConfig extends ConfigItem {
  public MapConfig (XMLFileLocation location) { super(location); }

	public String getMapClass() {
		return mapClass;
	}
	
	public void setMapClass (String mapClass) {
		this.mapClass = mapClass;
	}

	public String getMapClassRef() {
		return mapClassRef;
	}
	
	public void setMapClassRef (String mapClassRef) {
		this.mapClassRef = mapClassRef;
	}
	
	/**
	 * Entries go into a list, so two entries with equal keys are both kept, and nothing here
	 * merges them.
	 */
	public void add (MapEntryConfig config) {
		entries.add(config);
	}
	
	public ArrayList<MapEntryConfig> getEntries() {
		return this.entries;
	}
	
	ArrayList<MapEntryConfig> entries = new ArrayList<MapEntryConfig>();
	
	String mapClass;
	String mapClassRef;
}

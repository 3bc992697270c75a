/*
 * Collects object definitions and class references in ordered lists and in maps keyed by id.
 * Lookups by id use the maps and the getters return the lists, so the two views can differ after
 * addToIdMap or remove.
 */
package com.belsanex.framework.am.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OMConfig extends ConfigItem {
	private String configURI;
	
	public OMConfig (XMLFileLocation loc) {super(loc);}

	public void setConfigURI (String configURI) {
		this.configURI = configURI;
	}

	public String getConfigURI () {
		return this.configURI;
	}
	
	public ImportConfig getImport (String id) {
		return null;
	}

	/**
	 * Maps the id to the object without listing it, so one object can be reached under several
	 * ids.
	 */
	public void addToIdMap (String id, ObjectConfig cfg) {
		idToObjectMap.put(id, cfg);
	}

	/**
	 * A second object with the same id replaces the first in the map, while both stay listed.
	 */
	public void add (ObjectConfig cfg) {
		idToObjectMap.put(cfg.getId(), cfg);
		objectList.add(cfg);
	}

	public void add (ClassRefConfig cfg) {
		idToClassRefMap.put(cfg.id,cfg);
		classRefList.add(cfg);
	}

	public ObjectConfig getObject (String id) {
		return idToObjectMap.get(id);
	}

	public List<ObjectConfig> getObjectList() {
		return objectList;
	}
	
	/**
	 * Takes the object out of the list only, so getObject still returns it by id.
	 */
	public void remove (ObjectConfig oc) {
		objectList.remove(oc);
	}
	
	public ClassRefConfig getClassRef (String id) {
		return idToClassRefMap.get(id);
	}

	public List<ClassRefConfig> getClassRefList() {
		return classRefList;
	}

	private Map<String,ObjectConfig> idToObjectMap = new HashMap<String,ObjectConfig>();
	private List<ObjectConfig> objectList = new ArrayList<ObjectConfig>();
	private Map<String,ClassRefConfig> idToClassRefMap = new HashMap<String,ClassRefConfig>();
	private List<ClassRefConfig> classRefList = new ArrayList<ClassRefConfig>();
}

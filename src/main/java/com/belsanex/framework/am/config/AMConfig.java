/*
 * Holds the parsed top-level configuration: interceptors, interceptor stacks, action groups, and
 * request and response mappings. Each add appends to an ordered list, and the mapping adds also
 * index the entry by its trimmed id and trimmed match class name for the get...By lookups. The
 * getters return the live lists, so anything appended to them directly is missing from those
 * indexes.
 */
package com.belsanex.framework.am.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AMConfig extends ConfigItem {
	private String configURI;
	
	/**
	 * interceptorStacks is created here and the other collections at their declarations, so every
	 * collection is non-null once construction ends.
	 */
	public AMConfig (XMLFileLocation loc) {super(loc);interceptorStacks = new ArrayList<InterceptorStackConfig>();}

	public void setConfigURI (String configURI) {
		this.configURI = configURI;
	}

	public String getConfigURI () {
		return this.configURI;
	}
	
	public void add (InterceptorConfig interceptorCfg) {
		interceptors.add(interceptorCfg);
	}

	public List<InterceptorConfig> getInterceptors() {
		return interceptors;
	}

	public void add (InterceptorStackConfig interceptorStackCfg) {
		interceptorStacks.add(interceptorStackCfg);
	}

	public List<InterceptorStackConfig> getInterceptorStacks() {
		return interceptorStacks;
	}

	public void add (ActionsConfig cfg) {
		actionsList.add(cfg);
	}
	
	/**
	 * Every mapping is listed, but it is indexed only under the keys it has. Keys are trimmed, so
	 * " login " is stored as "login". A later mapping with the same id or class name replaces the
	 * earlier map entry, while both stay in the list.
	 */
	public void add (RequestMappingConfig cfg) {
		requestMappingList.add(cfg);
		if (cfg.id != null) {
			idToRequestMappingMap.put(cfg.id.trim(),cfg);
		}
		if (cfg.matchClassName != null) {
			classNameToRequestMappingMap.put(cfg.matchClassName.trim(),cfg);
		}
	}

	public void add (ResponseMappingConfig cfg) {
		responseMappingList.add(cfg);
		if (cfg.id != null) {
			idToResponseMappingMap.put(cfg.id.trim(),cfg);
		}
		if (cfg.matchClassName != null) {
			classNameToResponseMappingMap.put(cfg.matchClassName.trim(),cfg);
		}
	}

	/**
	 * The argument is trimmed as well, so " a.B " finds an entry added as "a.B". An unknown name
	 * returns null, and a null argument throws NullPointerException.
	 */
	public RequestMappingConfig getRequestMappingByClassName (String className) {
		return classNameToRequestMappingMap.get(className.trim());
	}

	public ResponseMappingConfig getResponseMappingByClassName (String className) {
		return classNameToResponseMappingMap.get(className.trim());
	}

	public RequestMappingConfig getRequestMappingById (String id) {
		return idToRequestMappingMap.get(id.trim());
	}

	public ResponseMappingConfig getResponseMappingById (String id) {
		return idToResponseMappingMap.get(id.trim());
	}

	public List<ActionsConfig> getActionsList() {
		return actionsList;
	}
	
	public List<RequestMappingConfig> getRequestMappingList() {
		return requestMappingList;
	}

	public List<ResponseMappingConfig> getResponseMappingList() {
		return responseMappingList;
	}

	private List<ActionsConfig> actionsList = new ArrayList<ActionsConfig>();
	private List<RequestMappingConfig> requestMappingList = new ArrayList<RequestMappingConfig>();
	private List<ResponseMappingConfig> responseMappingList = new ArrayList<ResponseMappingConfig>();

	private Map<String,RequestMappingConfig> idToRequestMappingMap = new HashMap<String,RequestMappingConfig>();
	private Map<String,ResponseMappingConfig> idToResponseMappingMap = new HashMap<String,ResponseMappingConfig>();
	private Map<String,RequestMappingConfig> classNameToRequestMappingMap = new HashMap<String,RequestMappingConfig>();
	private Map<String,ResponseMappingConfig> classNameToResponseMappingMap = new HashMap<String,ResponseMappingConfig>();
	
	public List<InterceptorStackConfig> interceptorStacks;
	public List<InterceptorConfig> interceptors = new ArrayList<InterceptorConfig>();
}

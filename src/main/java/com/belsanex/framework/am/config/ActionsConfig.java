/*
 * Holds a group of actions and the settings given for the group: a mapping base, target object,
 * HTTP details, properties, interceptors, and request and response mappings. Mappings are kept in
 * order and indexed by trimmed match class name. Unlike a single action, request mappings here are
 * not indexed by argument position.
 */
package com.belsanex.framework.am.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionsConfig extends ConfigItem {
	public ActionsConfig (XMLFileLocation location) { super(location); 
		this.propertyList = new ArrayList<PropertyConfig>();
	}
	
	public void add (InterceptorConfig interceptorCfg) {
		interceptors.add(interceptorCfg);
	}

	public List<InterceptorConfig> getInterceptors() {
		return interceptors;
	}

	public void add (ActionConfig actionCfg) {
		actionList.add(actionCfg);
	}
	
	public List<ActionConfig> getActionList() {
		return actionList;
	}

	/**
	 * Mappings without a match class name go only into the list. When a class name repeats, the
	 * later mapping replaces the earlier map entry, but both stay listed.
	 */
	public void add (RequestMappingConfig cfg) {
		localRequestMappings.add(cfg);
		if (cfg.matchClassName != null) {
			classNameToRequestMapping.put(cfg.matchClassName.trim(),cfg);
		}
	}

	public void add (ResponseMappingConfig cfg) {
		localResponseMappings.add(cfg);
		if (cfg.matchClassName != null) {
			classNameToResponseMapping.put(cfg.matchClassName.trim(),cfg);
		}
	}

	/**
	 * The argument is trimmed before the lookup, so " a.B " finds an entry added as "a.B". A null
	 * argument throws NullPointerException.
	 */
	public RequestMappingConfig getRequestMappingByClassName (String className) {
		return classNameToRequestMapping.get(className.trim());
	}

	public ResponseMappingConfig getResponseMappingByClassName (String className) {
		return classNameToResponseMapping.get(className.trim());
	}

	public List<RequestMappingConfig> getRequestMappingList() {
		return localRequestMappings;
	}

	public List<ResponseMappingConfig> getResponseMappingList() {
		return localResponseMappings;
	}

	public List<ActionConfig> actionList = new ArrayList<ActionConfig>();
	public List<RequestMappingConfig> localRequestMappings = new ArrayList<RequestMappingConfig>();
	public List<ResponseMappingConfig> localResponseMappings = new ArrayList<ResponseMappingConfig>();

	public Map<String,RequestMappingConfig> classNameToRequestMapping = new HashMap<String,RequestMappingConfig>();
	public Map<String,ResponseMappingConfig> classNameToResponseMapping = new HashMap<String,ResponseMappingConfig>();
	
	public ObjectConfig objectConfig;
	
	public String objectRef;
	public String mappingBase;
	public String httpMethod;
	public String httpContentType;
	public String result;
	public String access;
	public String charset;
	public String methodName;

	public void addProperty(PropertyConfig prop) {
		propertyList.add(prop);
	}

	public List<PropertyConfig> getPropertyList() {
		return propertyList;
	}
	
	public List<PropertyConfig> propertyList;

	public List<InterceptorConfig> interceptors = new ArrayList<InterceptorConfig>();
}

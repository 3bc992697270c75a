/*
 * Holds the settings of one action: its target object or reference, mapping, method name, HTTP
 * method and content type, access, charset, result, properties, interceptors, and local request
 * and response mappings. As they are added, request mappings are indexed by argument position and
 * by trimmed match class name, and response mappings only by class name.
 */
package com.belsanex.framework.am.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionConfig extends ConfigItem {
	public ActionConfig (XMLFileLocation location) { super(location); 
		this.propertyList = new ArrayList<PropertyConfig>();
	}
	
	public void add (InterceptorConfig interceptorCfg) {
		interceptors.add(interceptorCfg);
	}

	public List<InterceptorConfig> getInterceptors() {
		return interceptors;
	}

	/**
	 * A mapping left at the default arg of -1 is not indexed by position. One with arg 2 is stored
	 * under key 2, so getRequestMappingByArg(2) returns it. A later mapping with the same position
	 * or class name replaces the earlier index entry, while the list keeps both.
	 */
	public void add (RequestMappingConfig cfg) {
		localRequestMappings.add(cfg);
		if (cfg.arg >= 0) {
			posRequestMappings.put(cfg.arg,cfg);
		}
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

	public RequestMappingConfig getRequestMappingByClassName (String className) {
		return classNameToRequestMapping.get(className.trim());
	}

	public ResponseMappingConfig getResponseMappingByClassName (String className) {
		return classNameToResponseMapping.get(className.trim());
	}

	/**
	 * The int is boxed to an Integer key, and a position with no mapping returns null.
	 */
	public RequestMappingConfig getRequestMappingByArg (int arg) {
		return posRequestMappings.get(arg);
	}

	public List<RequestMappingConfig> getRequestMappingList() {
		return localRequestMappings;
	}

	public List<ResponseMappingConfig> getResponseMappingList() {
		return localResponseMappings;
	}

	public Map<Integer, RequestMappingConfig> posRequestMappings = new HashMap<Integer,RequestMappingConfig>();
	
	public List<RequestMappingConfig> localRequestMappings = new ArrayList<RequestMappingConfig>();
	public List<ResponseMappingConfig> localResponseMappings = new ArrayList<ResponseMappingConfig>();

	public Map<String,RequestMappingConfig> classNameToRequestMapping = new HashMap<String,RequestMappingConfig>();
	public Map<String,ResponseMappingConfig> classNameToResponseMapping = new HashMap<String,ResponseMappingConfig>();
	
	public ObjectConfig objectConfig;
	
	public String objectRef;
	public String mapping;
	public String methodName;
	public String httpMethod;
	public String httpContentType;
	public String access;
	public String charset;
	public String result;

	public void addProperty(PropertyConfig prop) {
		propertyList.add(prop);
	}

	public List<PropertyConfig> getPropertyList() {
		return propertyList;
	}
	
	public List<PropertyConfig> propertyList ;

	public List<InterceptorConfig> interceptors = new ArrayList<InterceptorConfig>();
}

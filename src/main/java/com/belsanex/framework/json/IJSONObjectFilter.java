package com.belsanex.framework.json;

import org.json.JSONObject;

/**
 * a filter to process a generated JSON object after finished serializing
 *
 */
public interface IJSONObjectFilter {

	/**
	 * do some customized job after the object is serialized
	 * 
	 * @Title: filterJSONObject
	 * @param obj
	 *            - the generated json object to be filtered
	 * @return JSONObject - the filtered json
	 */
	public JSONObject filterJSONObject(JSONObject obj);
}

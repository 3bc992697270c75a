/*
 * Two hooks placed around caching a value of type T; only the first one is given the response, and
 * it returns a flag.
 */
package com.belsanex.framework.am.tmpl;

import javax.servlet.http.HttpServletResponse;

public interface ITemplateCache<T> {

	boolean preCache(T data, HttpServletResponse response);
	
	void postCache(T data);
}

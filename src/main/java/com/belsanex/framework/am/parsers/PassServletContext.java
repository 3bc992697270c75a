/*
 * Supplies the web application's ServletContext as the argument value; no per-parameter setup is
 * needed.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IRequestMapping;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * pass a ServletContext to the target method
 * 
 * @see IRequestMapping
 * 
 *
 */
public class PassServletContext implements IRequestMapping {

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
		//nothing
	}

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) throws Exception {
		// The context is shared across the web application, so anything the handler stores in its
		// attributes is visible beyond this request.
		return servletContext;
	}

}

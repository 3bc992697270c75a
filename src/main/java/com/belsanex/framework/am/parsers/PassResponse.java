/*
 * Supplies the current HttpServletResponse as the argument value, so the handler can set headers
 * or write output itself; bind has nothing to prepare.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IRequestMapping;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * pass a HttpServletResponse to the target method
 * 
 * @see IRequestMapping
 * 
 *
 */
public class PassResponse implements IRequestMapping {

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) {
		// The same object passed in is returned unchanged.
		return response;
	}

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
		//nothing
	}
}

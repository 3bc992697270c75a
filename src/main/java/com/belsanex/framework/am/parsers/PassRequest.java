/*
 * Supplies the current HttpServletRequest itself as the argument value, with no conversion and no
 * setup in bind.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IRequestMapping;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * pass a HttpServletRequest to the target method
 * 
 * @see IRequestMapping
 * 
 *
 */
public class PassRequest implements IRequestMapping {

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) {
		// The handler gets the same request object, so attributes it sets stay on this request.
		return request;
	}

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
		
	}
}

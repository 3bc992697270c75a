/*
 * Supplies the request's HttpSession as the argument value; bind does nothing.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IRequestMapping;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * pass HttpSession to the target method
 * 
 * @see IRequestMapping
 * 
 *
 */
public class PassHttpSession implements IRequestMapping {

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) {
		// getSession() with no argument creates a session when the request has none, so this
		// argument is never null, unlike SessionRequestMapping, which uses getSession(false).
		return request.getSession();
	}

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
		
	}
	
}

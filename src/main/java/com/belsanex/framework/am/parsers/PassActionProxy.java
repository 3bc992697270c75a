/*
 * Supplies the IActionProxy of the current call as the argument value; bind has nothing to
 * prepare.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IRequestMapping;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * pass current ActionProxy to the target method
 * 
 * @see IRequestMapping
 * 
 *
 */
public class PassActionProxy implements IRequestMapping {

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) throws IOException, ServletException {
		// Returns the proxy exactly as received, so the argument is whatever the caller passed in,
		// null included.
		return proxy;
	}

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
		
	}
}

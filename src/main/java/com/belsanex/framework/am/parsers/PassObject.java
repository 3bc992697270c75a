/*
 * Supplies one fixed object, set beforehand through setObject, as the argument for every request.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IRequestMapping;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * pass a specified object to the target method
 * 
 * @see IRequestMapping
 * 
 *
 */
public class PassObject implements IRequestMapping {

	/**
	 * Shared by every request handled through this instance; until setObject is called it stays
	 * null, and parseRequest then returns null.
	 */
	Object object;
	
	public void setObject(Object object) {
		this.object = object;
	}

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) {
		return object;
	}

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
		
	}
}

package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IObjectProxy;
import com.belsanex.framework.am.IRequestMapping;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * this is used when handler class need some custom parameter other than regular web types
 * the object proxy must be set before use
 * 
 *
 */
public class PassObjectProxy implements IRequestMapping {
	
	/**
	 * Must be assigned before the first request; parseRequest dereferences it directly, so an
	 * unset proxy throws NullPointerException.
	 */
	IObjectProxy objectProxy;
	
	public void setObjectProxy(IObjectProxy objectProxy) {
		this.objectProxy = objectProxy;
	}

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
	}

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) {
		// The proxy is asked again on every request, so it decides whether each call gets a fresh
		// or shared object.
		return objectProxy.getObject();
	}
	
	
}

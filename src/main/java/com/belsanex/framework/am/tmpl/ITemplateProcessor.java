/*
 * Contract for rendering a template location with a model into a servlet response, plus a lookup
 * by cache key that reports whether a stored result already answered the request.
 */
package com.belsanex.framework.am.tmpl;

import com.belsanex.framework.am.IActionProxy;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ITemplateProcessor {
 
	void process(TemplateModel model, String templateLoc, 
			HttpServletRequest request, HttpServletResponse response, 
			ServletContext context, IActionProxy proxy) 
			throws ServletException, IOException;
	
	/**
	 * The implementations here return true only after they have written the cached content to the
	 * response; false tells the caller it still has to call process.
	 */
	boolean hitCache(String cacheKey, HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException;
}

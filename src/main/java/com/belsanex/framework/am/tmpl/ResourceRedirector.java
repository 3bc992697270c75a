/*
 * Renders by forwarding the request through the servlet container's dispatcher to the template
 * location, ignoring the model, so the location must be something the container can serve itself;
 * it has no cache.
 */
package com.belsanex.framework.am.tmpl;

import com.belsanex.framework.am.IActionProxy;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceRedirector implements ITemplateProcessor {

	@Override
	public void process(TemplateModel model, String templateLoc,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext context, IActionProxy proxy)
			throws ServletException, IOException {
		// Per the servlet dispatcher rules, a location without a leading slash resolves relative
		// to the current request path.
		RequestDispatcher dispather = request.getRequestDispatcher(templateLoc);
		dispather.forward(request, response);
	}

	@Override
	public boolean hitCache(String cacheKey, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// With no cache, every request has to go through process.
		return false;
	}

}

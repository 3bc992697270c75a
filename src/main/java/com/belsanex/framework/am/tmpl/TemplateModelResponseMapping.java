/*
 * Turns an action's TemplateModel result into a response. The template name comes from the model;
 * failing that, from the proxy's templateName property; failing that, from the "*1" path variable.
 * The name is then wrapped in the prefix and suffix, and the resulting location goes to the
 * configured processor. A model template beginning with "redirect:" is sent as an HTTP redirect
 * instead, and nothing is rendered.
 */
package com.belsanex.framework.am.tmpl;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IResponseMapping;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TemplateModelResponseMapping implements IResponseMapping {

	private ITemplateProcessor templateProcessor;
	private String prefix;
	private String suffix;
	private String defaultName;
	
	public void setTemplateProcessor(ITemplateProcessor templateProcessor) {
		this.templateProcessor = templateProcessor;
	}
	
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}
	
	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
	}

	@Override
	public void generateResponse(Object obj, HttpServletRequest request,
			HttpServletResponse response, ServletContext context,
			IActionProxy proxy) throws ServletException, IOException {
		// A null result leaves the response untouched.
		if (obj == null) {
			return;
		}
		
		// Any non-null result must be a TemplateModel, or this cast throws ClassCastException.
		TemplateModel model = (TemplateModel)obj;
		String templateName = model.getTemplate();
		if (templateName == null) {
			templateName = (String)proxy.getProperty("templateName");
		} else if (templateName.startsWith("redirect:")) {
			// Strips the 9 characters of "redirect:", so "redirect:/login" redirects to "/login";
			// the prefix and suffix are not applied.
			response.sendRedirect(templateName.substring(9));
			return;
		}
		
		// Also reached when the proxy has no templateName property, or that property is null.
		if (templateName == null) {
			Map<String, String> vars = proxy.getPathVariables();
			if (vars != null)
				templateName = vars.get("*1");
		}
		
		StringBuffer sb = new StringBuffer();
		if (prefix != null)
			sb.append(prefix);
		if (templateName != null) {
			// Only an empty name falls back to defaultName, not a missing one; for example, prefix
			// "views/", name "", defaultName "index" and suffix ".ftl" give "views/index.ftl".
			if (templateName.isEmpty() && defaultName != null)
				templateName = defaultName;
			sb.append(templateName);
		}
		if (suffix != null)
			sb.append(suffix);
		// With no prefix, name or suffix there is no location, so nothing is rendered.
		if (sb.length() == 0)
			return;
		// Without a processor the response is left as it is.
		if (templateProcessor != null)
			templateProcessor.process(model, sb.toString(), request, response, context, proxy);
	}

}

/*
 * Supplies the value of a named session attribute to the handler, converting it only when it is a
 * String that the parameter type cannot hold. bind records the parameter type and whether Required
 * is present, and prepares a conversion and validators. Unlike the other converting mappings here,
 * bind accepts a type with no conversion; the missing conversion only causes a failure later, when
 * a String attribute has to be converted. parseRequest never creates a session.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.framework.am.IRequestMapping;
import com.belsanex.framework.am.annotation.Required;
import com.belsanex.framework.am.validator.IDataValidator;
import com.belsanex.util.AnnotationHelper;

import java.lang.annotation.Annotation;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * passes the value in Session Attribute
 * this class is used by GenericRequestMapping
 * 
 *
 */
public class SessionRequestMapping implements IRequestMapping {
	
	public boolean isStrict;
	public Class<?> parameterClass;
	public IObjectConversion conversion;
	public IDataValidator[] validators;
	private Annotation[] parameterAnnotations;
	private boolean isRequired;
	private String sessionAttrName;
	
	public SessionRequestMapping(String sessionAttrName, Annotation[] annos){
		this.parameterAnnotations = annos;
		this.sessionAttrName = sessionAttrName;
	}
	
	//check with annotations
	public void checkValid(Object value) throws Exception{
		// A null value never reaches the validators through parseRequest, because null returns
		// earlier.
		if(this.validators != null){
			for (int i = 0; i < validators.length; i++) {
				validators[i].validate(value);
			}
		}
	}

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
		this.parameterClass = clazz;
		
		Required required = AnnotationHelper.getAnnotation(parameterAnnotations, Required.class);
		if(required != null){
			this.isRequired = true;
		}
		
		this.conversion = GenericRequestMapping.getConversion(clazz); // conversion from string to customer type
		// The conversion is not null-checked, so binding succeeds for any type; the check happens
		// in parseRequest.
		this.validators = am.createDataValidator(parameterAnnotations);
	}

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) throws Exception {
		// getSession(false) reads without creating a session, so a request with no session takes
		// the missing-attribute path.
		HttpSession session = request.getSession(false);
		Object value = session == null ? null : session.getAttribute(this.sessionAttrName);
		
		// With no session or no attribute, Required fails the request. Otherwise null is returned,
		// even for a primitive parameter, and the validators are skipped.
		if (value == null) {
			if (this.isRequired) {
				throw new ServletException("session sttribute \"" + sessionAttrName
						+ "\" is required");
			}
			return null;
		}
		Object v = value;
		
		// Non-string attributes pass through unchanged; a string is converted only for a
		// parameter that cannot take a String, e.g. "42" for Integer.
		if (value != null && value instanceof String) {
			// isInstance is true for String and its supertypes, such as Object or CharSequence, so
			// those parameters get the string unchanged.
			if(!this.parameterClass.isInstance(value)){
				// Reached only when a conversion is needed; a type with no conversion fails here
				// on each such request rather than at bind.
				if(this.conversion == null){
					throw new ServletException("session attribute \"" + sessionAttrName
							+ "\" cannot be converted to " + this.parameterClass.getName());
				}
				v = this.conversion.convertObject(new String[] { (String)value });
			} 
		} 
		// The validators see the final value, whether or not it was converted.
		this.checkValid(v);
		return v;
	}

}

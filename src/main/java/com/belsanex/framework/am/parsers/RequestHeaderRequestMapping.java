/*
 * Turns the value of one named HTTP request header into a typed handler argument. The constructor
 * keeps the header name and the parameter annotations. bind, which must run before parseRequest,
 * records the parameter type and whether it is primitive or marked Required, finds the string
 * conversion and builds the validators. parseRequest reads the header, handles its absence
 * according to those flags, then converts and validates the value.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.AssertionFailedException;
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

/**
 * passes the value of an HTTP request header
 * this class is used by GenericRequestMapping
 * 
 *
 */
public class RequestHeaderRequestMapping implements IRequestMapping {
	
	public boolean isStrict;
	public Class<?> parameterClass;
	
	public IObjectConversion conversion;
	public IDataValidator[] validators;
	private Annotation[] parameterAnnotations;
	
	private boolean isRequired;
	private boolean isPrimitive;
	private String headerName;
	
	public RequestHeaderRequestMapping(String header,Annotation[] annos){
		this.parameterAnnotations = annos;
		this.headerName = header;
	}
	
	//check with annotations
	public void checkValid(Object value) throws Exception{
		// Handles a conversion result of null, which a primitive parameter cannot receive.
		if(value == null && isPrimitive){
			throw new ServletException("header \"" + headerName 
					+ "\" is required and cannot be empty");
		}
		if(this.validators != null){
			for (int i = 0; i < validators.length; i++) {
				validators[i].validate(value);
			}
		}
	}

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
		this.parameterClass = clazz;
		this.isPrimitive = clazz.isPrimitive();
		
		// Required is detected by its presence alone.
		Required required = AnnotationHelper.getAnnotation(parameterAnnotations, Required.class);
		if(required != null){
			this.isRequired = true;
		}
		
		this.conversion = GenericRequestMapping.getConversion(clazz); // conversion from string to customer type
		this.validators = am.createDataValidator(parameterAnnotations);
		// A type with no conversion fails here, so after a successful bind the conversion is never
		// null.
		if (this.conversion == null) {
			throw new AssertionFailedException("cannot find conversion to '" + parameterClass.getName() + "'");
		}
	}

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) throws Exception {
		// getHeader returns the first value when the header repeats and null when it is absent; an
		// empty header value is not null, so it goes on to the conversion.
		String value = request.getHeader(headerName);
		
		// Absent header: Required gives "is required". Without Required, a primitive such as int
		// fails with "cannot be empty", while Integer or String receives null.
		if (value == null) {
			if (this.isRequired) {
				throw new ServletException("header \"" + headerName + "\" is required");
			} else {
				if (this.isPrimitive) {
					throw new ServletException("header \"" + headerName
							+ "\" is required and cannot be empty");
				} else {
					return null;
				}
			}
		} else {
			// Wrapped in a one-element array to match the conversion's String[] input.
			Object v = this.conversion.convertObject(new String[] { value });
			this.checkValid(v);
			return v;
		}
	}

}

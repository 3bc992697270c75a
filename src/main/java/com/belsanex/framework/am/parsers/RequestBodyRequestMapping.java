/*
 * Reads the whole HTTP request body as text and converts it into the handler's parameter type.
 * bind must run first: it records the parameter type and whether it is primitive, finds the string
 * conversion and builds validators from the parameter's annotations. parseRequest then reads,
 * converts and validates, in that order.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.AssertionFailedException;
import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.framework.am.IRequestMapping;
import com.belsanex.framework.am.validator.IDataValidator;

import java.io.BufferedReader;
import java.lang.annotation.Annotation;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * passes the body of the HTTP request
 * this class is used by GenericRequestMapping
 * 
 *
 */
public class RequestBodyRequestMapping implements IRequestMapping {
	
	public boolean isStrict;
	public Class<?> parameterClass;
	
	private boolean isPrimitive;
	public IObjectConversion conversion;
	public IDataValidator[] validators;
	private Annotation[] parameterAnnotations;
	
	public RequestBodyRequestMapping(Annotation[] annos){
		this.parameterAnnotations = annos;
	}
	
	//check with annotations
	public void checkValid(Object value) throws Exception{
		// Only a null conversion result reaches this check; an empty body is still passed to the
		// conversion as an empty string.
		if(value == null && isPrimitive){
			throw new ServletException("request body is required and cannot be empty");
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
		
		this.conversion = GenericRequestMapping.getConversion(clazz); // conversion from string to customer type
		this.validators = am.createDataValidator(parameterAnnotations);
		// A type with no conversion fails at bind time, so parseRequest can call the conversion
		// without a null check.
		if (this.conversion == null) {
			throw new AssertionFailedException("cannot find conversion to '" + parameterClass.getName() + "'");
		}
	}

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) throws Exception {
		// getReader decodes with the request's character encoding; per the Servlet API, calling
		// getInputStream on this request after getReader throws IllegalStateException.
		BufferedReader rd = request.getReader();
		StringBuffer sb = new StringBuffer();
		int ch;
		// Reads one character at a time until -1, holding the whole body in memory; a request with
		// no body gives an empty string, never null.
		while ((ch = rd.read()) >= 0){
			sb.append((char)ch);
		}
		String value = sb.toString();
		Object v = this.conversion.convertObject(new String[]{value});
		this.checkValid(v);
		return v;
	}

}

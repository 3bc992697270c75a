/*
 * Passes the HTTP method of the request, such as GET or POST, to the handler after converting it
 * to the parameter type. It then runs any validators built from the parameter's annotations. bind
 * must run first to set the conversion and validators. There is no Required or primitive handling,
 * unlike the header and path-variable mappings.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.AssertionFailedException;
import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.framework.am.IRequestMapping;
import com.belsanex.framework.am.validator.IDataValidator;

import java.lang.annotation.Annotation;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * gets the HTTP method of the request
 * this class is used by GenericRequestMapping
 * 
 *
 */
public class RequestMethodRequestMapping implements IRequestMapping {
	
	public boolean isStrict;
	public Class<?> parameterClass;
	
	public IObjectConversion conversion;
	public IDataValidator[] validators;
	private Annotation[] parameterAnnotations;
	
	public RequestMethodRequestMapping(Annotation[] annos){
		this.parameterAnnotations = annos;
	}
	
	//check with annotations
	public void checkValid(Object value) throws Exception{
		// There is no null check here; only the validators decide which values are accepted.
		if(this.validators != null){
			for (int i = 0; i < validators.length; i++) {
				validators[i].validate(value);
			}
		}
	}

	@Override
	public void bind(Class<?> clazz, ActionMappingManager am) {
		this.parameterClass = clazz;
		
		this.conversion = GenericRequestMapping.getConversion(clazz); // conversion from string to customer type
		this.validators = am.createDataValidator(parameterAnnotations);
		// An unknown parameter type stops binding with an AssertionFailedException naming the
		// type.
		if (this.conversion == null) {
			throw new AssertionFailedException("cannot find conversion to '" + parameterClass.getName() + "'");
		}
	}

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) throws Exception {
		// The method name, for example "POST", goes to the conversion as text.
		String value = request.getMethod();
		// Wrapped in an array, like the other mappings, for the String[] conversions.
		Object v = this.conversion.convertObject(new String[] { value });
		this.checkValid(v);
		return v;
	}

}

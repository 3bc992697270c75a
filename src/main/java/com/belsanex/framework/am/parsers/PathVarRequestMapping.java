/*
 * Turns one named URL path variable into a typed handler argument. The constructor stores the
 * variable name and the parameter's annotations. bind, given the parameter type, records whether
 * it is primitive or marked Required, looks up a string conversion and builds validators; it must
 * run before parseRequest. parseRequest looks the name up in the proxy's path variables, converts
 * the text, then runs checkValid.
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
 * passes the value in URL path
 * this class is used by GenericRequestMapping
 * 
 *
 */
public class PathVarRequestMapping implements IRequestMapping {
	
	public boolean isStrict;
	public Class<?> parameterClass;
	
	public IObjectConversion conversion;
	public IDataValidator[] validators;
	private Annotation[] parameterAnnotations;
	
	private boolean isRequired;
	private boolean isPrimitive;
	private String pathVaraibleName;
	
	public PathVarRequestMapping(String pathVaraibleName, Annotation[] annos){
		this.parameterAnnotations = annos;
		this.pathVaraibleName = pathVaraibleName;
	}
	
	//check with annotations
	public void checkValid(Object value) throws Exception{
		// If the conversion produced null, a primitive parameter could not receive it, so the
		// request fails here before any validator runs.
		if(value == null && isPrimitive){
			throw new ServletException("path varaible \"" + pathVaraibleName 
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
		
		// Only the presence of Required matters; none of its attributes are read.
		Required required = AnnotationHelper.getAnnotation(parameterAnnotations, Required.class);
		if(required != null){
			this.isRequired = true;
		}
		
		this.conversion = GenericRequestMapping.getConversion(clazz); // conversion from string to customer type
		this.validators = am.createDataValidator(parameterAnnotations);
		// The null check comes after createDataValidator, so validators are built even when
		// binding then fails; an unknown type stops binding with an AssertionFailedException
		// naming the type.
		if (this.conversion == null) {
			throw new AssertionFailedException("cannot find conversion to '" + parameterClass.getName() + "'");
		}
	}

	@Override
	public Object parseRequest(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext, IActionProxy proxy) throws Exception {
		String value = proxy.getPathVariables().get(this.pathVaraibleName);
		
		// Missing variable: Required fails first with its own message. Otherwise a primitive still
		// fails because null cannot be passed, while an object type gets null. For example, a
		// missing int id gives "is required and cannot be empty", and a missing Integer id gives
		// null.
		if (value == null) {
			if (this.isRequired) {
				throw new ServletException("path varaible \"" + pathVaraibleName + "\" is required");
			} else {
				if (this.isPrimitive) {
					throw new ServletException("path varaible \"" + pathVaraibleName
							+ "\" is required and cannot be empty");
				} else {
					return null;
				}
			}
		} else {
			// Conversions take a String array, so the single value is wrapped in one.
			Object v = this.conversion.convertObject(new String[] { value });
			this.checkValid(v);
			return v;
		}
	}

}

/*
 * Maps the value of a named HTTP cookie onto a typed handler parameter. bind must run before
 * parseRequest. It sets the parameter type, the primitive and @Required flags, the conversion and
 * the validators. parseRequest scans the request's cookies for the first one whose name equals
 * cookieName. If no cookie matches, it applies the same presence rules as the other mappings.
 * Otherwise it converts the cookie value, wrapped in a one-element array, and validates the
 * converted result.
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
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieValueRequestMapping implements IRequestMapping
{	
	private Annotation [] parameterAnnotations;
	
	public boolean isStrict;
				
    public Class<?> parameterClass;
    
    public IObjectConversion conversion;
    
    private boolean  isRequired;
    
    private boolean isPrimitive;
    
    public IDataValidator[] validators;
    
    /**
     * Cookie names are compared with equals, so the match is exact and case-sensitive.
     */
    private String cookieName;
    
	public  CookieValueRequestMapping(String cookieName, Annotation [] annos)
	{
		this.parameterAnnotations = annos;
		
		this.cookieName = cookieName;
	}
	
	/**
	 * Null is refused for primitive types because null cannot be passed as a primitive argument.
	 * After that, validators run in array order, and the first one that throws ends the check.
	 */
	public void checkValid(Object value) throws Exception
	{	
		if (value == null && isPrimitive)
		{
			throw new ServletException("cookie \"" + this.cookieName+ "\" is required and cannot be empty");
		}
		
		if (this.validators != null)
		{
			for (int i = 0; i < this.validators.length;++i)
			{
				this.validators[i].validate(value);
			}
		}
	}
	
    @Override
    public void bind(Class<?> clazz, ActionMappingManager am)
    {
    	this.parameterClass = clazz;
    	this.isPrimitive = clazz.isPrimitive();
    	
    	// Only whether @Required is present matters.
    	Required required = (Required)AnnotationHelper.getAnnotation(this.parameterAnnotations, Required.class);    	  	
    	
    	if (required != null)
      	{
    		this.isRequired = true;
      	}   
    	    	
    	this.conversion = GenericRequestMapping.getConversion(clazz);	
    	
    	this.validators = am.createDataValidator(this.parameterAnnotations);	
      	
      	// A missing conversion is reported at bind time, so a bad parameter type shows up before
      	// any request is handled.
      	if (this.conversion == null)
      	{
      		throw new AssertionFailedException("cannot find conversion to '" + this.parameterClass.getName() + "'");
      	}
    }
    
    @Override
    public  Object parseRequest(HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext,IActionProxy proxy) throws Exception     
    {   
        // Stays null unless a matching cookie is found, and this null is what later signals that
        // the cookie is absent.
        String [] value = null;
        
        Cookie [] cookies = request.getCookies();
        		
        // HttpServletRequest.getCookies returns null when the request carries no cookies, so the
        // loop is guarded.
        if (cookies != null)
        {
        	for (Cookie c: cookies)
        	{
        		if (c.getName().equals(this.cookieName))
        		{
        			value = new String[] {c.getValue()};
        			// Only the first cookie with the name is used; later duplicates are ignored.
        			break;
        		}
        	}
        }
        
        Object v = null;
        
        // An absent cookie throws if the parameter is required or primitive, and otherwise yields
        // null. A cookie that is present but has an empty value is not absent and goes on to
        // conversion.
        if (value == null)
        {
   		 	if (this.isRequired)
   		 	{
   		 		throw new ServletException("cookie \"" + this.cookieName + "\" is required");
   		 	}
   		 	else if (this.isPrimitive)
   		 	{
   		 		throw new ServletException("cookie \"" + this.cookieName + "\" is required and cannot be empty");
   		 	}
   			
   			return null;
        }

     	v = this.conversion.convertObject(value);
     	   
     	checkValid(v);
     	   
     	return v;
    }//end parseRequest
}

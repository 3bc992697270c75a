/*
 * Maps an HTTP request parameter onto a typed handler parameter. bind must be called first. It
 * records the type, whether the parameter is primitive, and the presence of @Required and @Trim,
 * and it resolves a conversion and validators. parseRequest reads every value of the named
 * parameter and enforces presence rules on a missing parameter. With @Trim it trims each value,
 * then it converts the whole array and runs checkValid on the result.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.AssertionFailedException;
import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.framework.am.IRequestMapping;
import com.belsanex.framework.am.annotation.Required;
import com.belsanex.framework.am.annotation.Trim;
import com.belsanex.framework.am.validator.IDataValidator;
import com.belsanex.util.AnnotationHelper;

import java.lang.annotation.Annotation;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GenericParameterRequestMapping  implements IRequestMapping
{	
	private Annotation [] parameterAnnotations;
	
	public boolean isStrict;
		
    public Class<?> parameterClass;
    
    public IObjectConversion conversion;
    
    private boolean  isRequired;
    
    private boolean isPrimitive;
    
    private String parameterName;
    
    private boolean needTrim;
    
    public IDataValidator[] validators;
    
	public  GenericParameterRequestMapping(String pname, Annotation [] annos)
	{
		this.parameterAnnotations = annos;
		this.parameterName = pname;				
	}
	
	/**
	 * Null is rejected for primitive types because null cannot be passed as a primitive argument.
	 * After that, validators run in order, and the first to throw aborts the check.
	 */
	public void checkValid(Object value) throws Exception
	{	
		if (value == null && isPrimitive)
		{
			throw new ServletException("parameter \"" + this.parameterName+ "\" is required and cannot be empty");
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
    	
    	Required required = (Required)AnnotationHelper.getAnnotation(this.parameterAnnotations, Required.class);	
    	if (required != null)
      	{
    		this.isRequired = true;
      	}   
    	
    	// Like @Required, @Trim acts only by being present.
    	Trim trim = (Trim)AnnotationHelper.getAnnotation(this.parameterAnnotations, Trim.class);	
        if (trim != null)
        {
        	this.needTrim = true;
        }
    	this.conversion = GenericRequestMapping.getConversion(clazz);	
    	
    	this.validators = am.createDataValidator(this.parameterAnnotations);	
      	
      	// An unsupported parameter type fails here in bind, so the problem surfaces before
      	// parseRequest ever runs.
      	if (this.conversion == null)
      	{
      		throw new AssertionFailedException("cannot find conversion to '" + this.parameterClass.getName() + "'");
      	}
    }
    
    @Override
    public  Object parseRequest(HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext,IActionProxy proxy) throws Exception     
    {
        // getParameterValues returns null when the parameter is absent and returns every value
        // when it repeats, so the query id=1&id=2 gives {"1","2"}.
        String [] value = request.getParameterValues(this.parameterName);
        
        Object v = null;
        
        // Required is tested before primitiveness, so a required int gets the "is required"
        // message. An optional object parameter receives null. A parameter sent with an empty
        // value is not null and skips this branch.
        if (value == null)
        {
   		 	if (this.isRequired)
   		 	{
   		 		throw new ServletException("parameter \"" + this.parameterName + "\" is required");
   		 	}
   		 	else if (this.isPrimitive)
   		 	{
   		 		throw new ServletException("parameter \"" + this.parameterName + "\" is required and cannot be empty");
   		 	}
   			
   			return null;
        }
        
        // Trimming happens before conversion, so " 42 " reaches the conversion as "42". Null
        // elements are skipped rather than dereferenced.
        if (this.needTrim)
        {
        	for (int i = 0; i < value.length; i++)
        	{
        		if (value[i] != null)
        		{
        			value[i] = value[i].trim();
        		}
        	}
        }

     	// The whole array is handed to the conversion, which decides how a repeated parameter
     	// becomes a single value.
     	v = this.conversion.convertObject(value);
     	   
     	checkValid(v);
     	   
     	return v;    
    }//end parseRequest
}

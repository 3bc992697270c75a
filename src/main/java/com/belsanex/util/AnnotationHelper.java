/*
 * Looks up annotations in a plain array by their exact annotation type and returns the first match
 * or null. A boolean presence check is built on that lookup, and a null array gives null or false
 * rather than an exception.
 */
package com.belsanex.util;

import java.lang.annotation.Annotation;

public class AnnotationHelper
{
	public static <T extends Annotation> T getAnnotation(Annotation[] annos, Class<T> annotatioClass) 
	{
		if (annos == null) 
			return null;
		
	    for (Annotation a : annos) 
	    {
	        // Only the exact type matches, since annotationType is compared with equals.
	        if (a.annotationType().equals(annotatioClass)) 
	            return (T) a;
	    }
	    
	    return null;
	}
	
	public static boolean isAnnotationPresent(Annotation[] annos, Class<? extends Annotation> annotatioClass)
	{
		if (getAnnotation(annos, annotatioClass) != null)
			return true;
		
		return false;
	}	
}

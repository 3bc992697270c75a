/*
 * Builds an ActionPropertyRequestMapping for an action parameter, passing the value of the
 * ActionProperty annotation found among its annotations together with the whole annotation array;
 * that annotation must be present, since its value is read without a check.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.annotation.ActionProperty;
import com.belsanex.framework.am.parsers.ActionPropertyRequestMapping;
import com.belsanex.util.AnnotationHelper;

import java.lang.annotation.Annotation;

public class ActionPropertyParameterMappingObjectBuilder {
	public static IRequestMapping create(Class<?> paramType, Annotation annotations[])
	{
		ActionProperty prop = (ActionProperty)AnnotationHelper.getAnnotation(annotations, ActionProperty.class);
		return new ActionPropertyRequestMapping(prop.value(), annotations);
	}
}

/*
 * Builds an ActionAccessRequestMapping for an action parameter from its annotations; the parameter
 * type does not change the result.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.parsers.ActionAccessRequestMapping;

import java.lang.annotation.Annotation;

public class ActionAccessParameterMappingObjectBuilder {
	public static IRequestMapping create(Class<?> paramType, Annotation annotations[])
	{
		return new ActionAccessRequestMapping(annotations);
	}
}

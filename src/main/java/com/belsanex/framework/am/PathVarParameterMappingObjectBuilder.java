/*
 * Builds the request mapping for a parameter annotated with @PathVar from the annotation's value
 * and all parameter annotations.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.annotation.PathVar;
import com.belsanex.framework.am.parsers.PathVarRequestMapping;
import com.belsanex.util.AnnotationHelper;

import java.lang.annotation.Annotation;

public class PathVarParameterMappingObjectBuilder
{
    public static IRequestMapping create(Class<?> parameterType, Annotation[] annotations)
    {
        // The annotations must include @PathVar, because value() is read from the result without a
        // check.
        return new PathVarRequestMapping(AnnotationHelper.getAnnotation(annotations, PathVar.class).value(), annotations);
    }
}

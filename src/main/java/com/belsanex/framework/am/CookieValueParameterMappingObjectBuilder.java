/*
 * Builds the request mapping for a parameter annotated with @CookieValue, passing the annotation's
 * value and all parameter annotations to CookieValueRequestMapping.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.annotation.CookieValue;
import com.belsanex.framework.am.parsers.CookieValueRequestMapping;
import com.belsanex.util.AnnotationHelper;

import java.lang.annotation.Annotation;

public class CookieValueParameterMappingObjectBuilder
{
    public static IRequestMapping create(Class<?> parameterType, Annotation[] annotations)
    {
        // The annotations must include @CookieValue, because value() is read from the result
        // without a check.
        CookieValue cv = AnnotationHelper.getAnnotation(annotations, CookieValue.class);
        return new CookieValueRequestMapping(cv.value(), annotations);
    }
}

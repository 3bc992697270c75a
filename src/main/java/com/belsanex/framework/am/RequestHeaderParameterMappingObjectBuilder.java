/*
 * Builds a RequestHeaderRequestMapping keyed by the value of the parameter's RequestHeader
 * annotation.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.annotation.RequestHeader;
import com.belsanex.framework.am.parsers.RequestHeaderRequestMapping;
import com.belsanex.util.AnnotationHelper;

import java.lang.annotation.Annotation;

public class RequestHeaderParameterMappingObjectBuilder
{

    public static IRequestMapping create(Class<?> clazz, Annotation[] annos)
    {
        // value() is read directly from the lookup result, so the array is expected to hold a
        // RequestHeader.
        return new RequestHeaderRequestMapping(AnnotationHelper.getAnnotation(annos, RequestHeader.class).value(),
                annos);
    }
}

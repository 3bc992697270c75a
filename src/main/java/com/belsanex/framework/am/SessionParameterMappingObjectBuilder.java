/*
 * Builds a SessionRequestMapping keyed by the value of the parameter's Session annotation, and
 * passes the full annotation array on too.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.annotation.Session;
import com.belsanex.framework.am.parsers.SessionRequestMapping;
import com.belsanex.util.AnnotationHelper;

import java.lang.annotation.Annotation;

public class SessionParameterMappingObjectBuilder
{

    public static IRequestMapping create(Class<?> clazz, Annotation[] annos)
    {
        return new SessionRequestMapping(AnnotationHelper.getAnnotation(annos, Session.class).value(), annos);
    }

}

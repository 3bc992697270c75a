/*
 * Builds a RequestBodyRequestMapping from a parameter's annotations, giving the same kind of
 * mapping whatever the class.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.parsers.RequestBodyRequestMapping;

import java.lang.annotation.Annotation;

public class RequestBodyParameterMappingObjectBuilder
{

    public static IRequestMapping create(Class<?> clazz, Annotation[] annos)
    {
        return new RequestBodyRequestMapping(annos);
    }

}

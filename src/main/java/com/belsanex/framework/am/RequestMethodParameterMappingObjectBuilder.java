/*
 * Builds a RequestMethodRequestMapping from a parameter's annotations, giving the same kind of
 * mapping whatever the class.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.parsers.RequestMethodRequestMapping;

import java.lang.annotation.Annotation;

public class RequestMethodParameterMappingObjectBuilder
{

    public static IRequestMapping create(Class<?> clazz, Annotation[] annos)
    {
        return new RequestMethodRequestMapping(annos);
    }

}

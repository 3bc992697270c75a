/*
 * Chooses the mapping for a request parameter by its class: classes annotated with @JSON get a
 * JSON object mapping, and all others get a generic one. Both are keyed by the value of the
 * Request annotation.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.annotation.Request;
import com.belsanex.framework.am.annotation.Required;
import com.belsanex.framework.am.parsers.GenericParameterRequestMapping;
import com.belsanex.framework.am.parsers.JSONObjectParameterRequestMapping;
import com.belsanex.framework.json.annotation.JSON;
import com.belsanex.util.AnnotationHelper;

import java.lang.annotation.Annotation;

public class RequestParameterMappingObjectBuilder
{

    public static IRequestMapping create(Class<?> clazz, Annotation[] annos)
    {
        // The check is on the parameter's class, not on its annotations, and the JSON branch
        // receives only the Required annotation instead of the whole array.
        if (clazz.isAnnotationPresent(JSON.class))
        {
            return new JSONObjectParameterRequestMapping(AnnotationHelper.getAnnotation(annos, Request.class).value(),
                    AnnotationHelper.getAnnotation(annos, Required.class));
        }
        return new GenericParameterRequestMapping(AnnotationHelper.getAnnotation(annos, Request.class).value(), annos);
    }

}

/*
 * Returns a fresh GenericRequestMapping for any class; the class argument does not affect the
 * result.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.am.parsers.GenericRequestMapping;

public class RequestMappingObjectBuilder
{
    public static IRequestMapping create(Class<?> clazz)
    {
        return new GenericRequestMapping();
    }
}

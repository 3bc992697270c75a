/*
 * Creates a request mapping for a parameter type handled as a JSON object.
 */
package com.belsanex.framework.am;

public interface IJSONObjectRequestMappingFactory
{
    IRequestMapping create(Class<?> parameterType);
}

/*
 * Turns an HTTP request into one action parameter value; bind attaches the mapping to its
 * parameter type and mapping manager first.
 */
package com.belsanex.framework.am;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IRequestMapping
{
    void bind(Class<?> parameterType, ActionMappingManager mappingManager);

    Object parseRequest(HttpServletRequest request, HttpServletResponse response, ServletContext context, IActionProxy actionProxy) throws Exception;
}

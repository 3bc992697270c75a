/*
 * Writes an action's return value to the HTTP response; bind attaches the mapping to the action's
 * return type and the mapping manager before generateResponse is called.
 */
package com.belsanex.framework.am;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IResponseMapping
{
    void bind(Class<?> returnType, ActionMappingManager mappingManager);

    void generateResponse(Object ruturnObject, HttpServletRequest request, HttpServletResponse response, ServletContext context, IActionProxy actionProxy) throws ServletException, IOException;
}

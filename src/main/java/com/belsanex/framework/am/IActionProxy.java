/*
 * Read-only view of a mapped action: path, access, properties, interceptors, path variables,
 * handle and max age.
 */
package com.belsanex.framework.am;

import java.util.Map;

public interface IActionProxy
{
    String getMappingPath();

    String getAccess();

    Object getProperty(String name);

    Interceptor[] getInterceptors();

    Map<String, String> getPathVariables();

    ActionHandle getActionHandle();

    int getMaxAge();
}

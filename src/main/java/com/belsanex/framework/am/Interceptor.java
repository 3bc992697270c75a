/*
 * Base class for request interceptors whose hooks all default to doing nothing: the two boolean
 * hooks return true and the two void hooks are empty, so a subclass overrides only the hooks it
 * needs.
 */
package com.belsanex.framework.am;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Interceptor
{
    /**
     * True is the pass-through default here; what false means is decided by the code that calls
     * the hook.
     */
    public boolean beforeInterception(HttpServletRequest request,
            HttpServletResponse response, ActionHandle handle) throws Exception
    {
        return true;
    }

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, ActionHandle handle) throws Exception
    {
        return true;
    }

    public void postHandle(HttpServletRequest request, HttpServletResponse response, ActionHandle handle) throws Exception
    {
    }

    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, ActionHandle handle, Exception ex) throws Exception
    {
    }
}

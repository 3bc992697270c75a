package com.belsanex.framework.am;

import java.util.Map;

/**
 * Filled per request by ActionProxy.doService and passed to each interceptor.
 */
public class ActionHandle {
    public IActionProxy actionProxy;
    public Object object; //action host object
    public Object handler; //action method
    public Object handlerProxy; //action method proxy
    public Object parameters[];//action request parameters
    public Object result;//action method result
    public Map<String, String> pathVariables;
}

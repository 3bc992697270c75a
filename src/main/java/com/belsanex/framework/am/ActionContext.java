/*
 * Result of looking up a request: the proxy to service and the path variables found for it; the
 * filter falls through when the proxy is null.
 */
package com.belsanex.framework.am;

import java.util.Map;

public class ActionContext {

    public ActionProxy proxy;
    public Map<String, String> pathVariables;

    public ActionContext(ActionProxy proxy) {
        this.proxy = proxy;
    }

    public ActionContext(ActionProxy proxy, Map<String, String> pathVariables) {
        this.proxy = proxy;
        this.pathVariables = pathVariables;
    }
}

/*
 * Holds one mapped action and runs it for each request. service optionally serializes calls on
 * serialLock, then doService builds an ActionHandle, sets the request charset, runs the
 * interceptors' beforeInterception, fills the parameters through reqMappings, runs preHandle,
 * calls the method through actionMethodProxy, runs postHandle, picks the first matching response
 * mapping, sets cache headers, writes the response and finally runs afterCompletion. The proxy is
 * shared by all requests to the action; per-request data lives in the ActionHandle and in an
 * ActionProxyInstance passed to the mappings.
 */
package com.belsanex.framework.am;

import com.belsanex.AssertionFailedException;
import com.belsanex.framework.IInvokeProxy;
import com.belsanex.framework.http.ContentTypeTokenizer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionProxy implements IActionProxy
{
    /**
     * Per-request view given to request and response mappings: it delegates the shared settings to
     * the outer proxy and adds this request's path variables and handle, which the shared
     * ActionProxy refuses to return.
     */
    private static final class ActionProxyInstance implements IActionProxy
    {
        private ActionProxy self;
        private Map<String, String> pathVariables;
        // handle shared with the interceptors of this request
        private ActionHandle handle;

        private ActionProxyInstance(ActionProxy self, Map<String, String> pathVariables, ActionHandle handle)
        {
            this.self = self;
            this.pathVariables = pathVariables;
            this.handle = handle;
        }

        @Override
        public final String getMappingPath()
        {
            return self.getMappingPath();
        }

        @Override
        public final String getAccess()
        {
            return self.getAccess();
        }

        @Override
        public final Object getProperty(String name)
        {
            return self.getProperty(name);
        }

        @Override
        public Interceptor[] getInterceptors()
        {
            return self.getInterceptors();
        }

        @Override
        public final Map<String, String> getPathVariables()
        {
            return pathVariables;
        }

        @Override
        public ActionHandle getActionHandle()
        {
            return handle;
        }

        @Override
        public int getMaxAge()
        {
            return self.getMaxAge();
        }
    }

    /**
     * One entry per action method parameter; entry i fills params[i], and its length sets the size
     * of the parameter array.
     */
    public IRequestMapping[] reqMappings;
    /**
     * Checked in array order; the first entry whose match returns true writes the response.
     */
    public IResponseMappingProxy[] rspMappings;
    public Method actionMethod;
    public IObjectProxy actionHost;
    /**
     * When non-null, every request to this action runs one at a time while holding this lock.
     */
    public Object serialLock;
    /**
     * Null skips all interceptor phases; otherwise each phase calls the interceptors in array
     * order.
     */
    public Interceptor[] interceptors;
    public String access;
    public String mappingPath;
    public Map<String, Object> properties;

    /**
     * Negative sends no cache headers; 0 sends only "max-age=0"; a positive value also sends
     * Expires.
     */
    public int maxAge = -1;

    /**
     * Null leaves the request encoding alone, an empty string takes the charset parameter of the
     * request Content-Type, and any other value is set directly.
     */
    public String charset;

    /**
     * Invoker used to call the action method.
     */
    public IInvokeProxy actionMethodProxy;

    @Override
    public Object getProperty(String name)
    {
        if (properties == null)
            return null;
        return properties.get(name);
    }

    @Override
    public String getMappingPath()
    {
        return mappingPath;
    }

    @Override
    public String getAccess()
    {
        return access;
    }

    @Override
    public Interceptor[] getInterceptors()
    {
        return interceptors;
    }

    /**
     * The map is created on first use; adding an existing name replaces its value.
     */
    public void addProperty(String name, Object object)
    {
        if (properties == null)
            properties = new HashMap<String, Object>();
        properties.put(name, object);
    }

    /**
     * Pairs a test on the action result with the response mapping to use when the test passes.
     */
    public static interface IResponseMappingProxy
    {
        public boolean match(Object action_ret);

        public IResponseMapping getMapping();
    }

    /**
     * Matches every result, null included, so any entry placed after it in rspMappings is never
     * reached.
     */
    public static class AnyResponseMappingProxy implements IResponseMappingProxy
    {
        public IResponseMapping mapping;

        public AnyResponseMappingProxy(IResponseMapping mapping)
        {
            this.mapping = mapping;
        }

        @Override
        public boolean match(Object action_ret)
        {
            return true; // always return true;
        }

        @Override
        public IResponseMapping getMapping()
        {
            return mapping;
        }
    }

    public static class NormalResponseMappingProxy implements IResponseMappingProxy
    {
        public Class<?> matchType;
        public IResponseMapping mapping;

        public NormalResponseMappingProxy(Class<?> matchType, IResponseMapping mapping)
        {
            this.matchType = matchType;
            this.mapping = mapping;
        }

        @Override
        public boolean match(Object action_ret)
        {
            // A null result never matches; results of matchType or any subtype do, so Object
            // matches every non-null result.
            return action_ret != null && matchType.isAssignableFrom(action_ret.getClass());
        }

        @Override
        public IResponseMapping getMapping()
        {
            return mapping;
        }
    }

    public static class StringResponseMappingProxy implements IResponseMappingProxy
    {
        public String matchString;
        public IResponseMapping mapping;

        public StringResponseMappingProxy(String matchString, IResponseMapping mapping)
        {
            this.matchString = matchString;
            this.mapping = mapping;
        }

        @Override
        public boolean match(Object action_ret)
        {
            // Uses String.equals, so a null or non-String result never matches.
            return matchString.equals(action_ret);
        }

        @Override
        public IResponseMapping getMapping()
        {
            return mapping;
        }
    }

    public void buildParameters(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext,
        Object[] params, ActionProxyInstance proxyInst) throws Exception
    {
        // Entries already set are kept; params is the same array as the handle's parameters, so a
        // beforeInterception interceptor can fill a slot and skip its parsing.
        for (int i = 0; i < reqMappings.length; i++)
        {
            // null is only initial value
            if (params[i] == null)
                params[i] = reqMappings[i].parseRequest(request, response, servletContext, proxyInst);
        }
    }

    private boolean triggerInterceptorBeforeHandle(HttpServletRequest request, HttpServletResponse response,
        ActionHandle h) throws Exception
    {
        // Stops at the first false; later interceptors are not called, and doService then returns
        // without a response mapping or afterCompletion.
        for (int i = 0; i < interceptors.length; i++)
        {
            boolean b = interceptors[i].beforeInterception(request, response, h);
            if (!b)
                return false;
        }
        return true;
    }

    private boolean triggerInterceptorPreHandle(HttpServletRequest request, HttpServletResponse response,
        ActionHandle h) throws Exception
    {
        for (int i = 0; i < interceptors.length; i++)
        {
            boolean b = interceptors[i].preHandle(request, response, h);
            if (!b)
                return false;
        }
        return true;
    }

    private void triggerInterceptorPostHandle(HttpServletRequest request, HttpServletResponse response, ActionHandle h)
        throws Exception
    {
        // Every interceptor is called with no early stop; an exception goes to the catch blocks in
        // doService.
        for (int i = 0; i < interceptors.length; i++)
            interceptors[i].postHandle(request, response, h);
    }

    private void triggerInterceptorAfterHandle(HttpServletRequest request, HttpServletResponse response, ActionHandle h,
        Exception ex) throws Exception
    {
        // Called on every interceptor, with ex null on success; it only runs once both
        // beforeInterception and preHandle have passed.
        for (int i = 0; i < interceptors.length; i++)
            interceptors[i].afterCompletion(request, response, h, ex);
    }

    private void doService(HttpServletRequest request, HttpServletResponse response,
        Map<String, String> pathVariables, ServletContext servletContext) throws Exception
    {
        // A new handle per call, because this proxy is shared by concurrent requests.
        ActionHandle h = new ActionHandle();
        h.actionProxy = this;
        Object params[] = new Object[reqMappings.length]; //action request parameters
        // The host object is fetched from actionHost on each request, not cached in this proxy.
        Object obj = actionHost.getObject();
        h.object = obj; //action host object
        h.handler = actionMethod; //action method
        h.handlerProxy = actionMethodProxy; //action method proxy
        h.parameters = params;
        h.pathVariables = pathVariables;
        // empty charset: take it from the request content type
        if (charset != null)
        {
            if (charset.isEmpty())
            {
                // An unsupported charset name is ignored and the current request encoding stays in
                // force.
                String contentType = request.getContentType();
                if (contentType != null)
                {
                    ContentTypeTokenizer tok = new ContentTypeTokenizer(contentType, true);
                    String charsetName = tok.getParamter("charset");
                    if (charsetName != null)
                    {
                        try
                        {
                            request.setCharacterEncoding(charsetName);
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            // ignored
                        }
                    }
                }
            }
            else
            {
                try
                {
                    request.setCharacterEncoding(charset);
                }
                catch (UnsupportedEncodingException e)
                {
                    // ignored
                }
            }
        }
        if (interceptors != null)
        {
            // Runs before any parameter is parsed; a false result ends the request with nothing
            // further written by the framework.
            if (!triggerInterceptorBeforeHandle(request, response, h))
                return;
        }
        // Build action parameters
        ActionProxyInstance proxyInst = new ActionProxyInstance(this, h.pathVariables, h);
        try
        {
            buildParameters(request, response, servletContext, params, proxyInst);
        }
        catch (Exception ex)
        {
            // On a parsing failure the interceptors get afterCompletion with the exception; it is
            // rethrown only if the response is not yet committed, since output already sent cannot
            // be replaced.
            if (interceptors != null)
            {
                triggerInterceptorAfterHandle(request, response, h, ex);
                if (!response.isCommitted())
                    throw ex;
                else
                    return;
            }
            else
                throw ex;
        }
        if (interceptors != null)
        {
            // Runs after the parameters are built, so interceptors can read or change h.parameters
            // before the call.
            if (!triggerInterceptorPreHandle(request, response, h))
                return;
        }
        // call action method
        try
        {
            Object r;
            // proxy call
            r = actionMethodProxy.invoke(obj, params);

            // The response below uses the local r, so replacing h.result in postHandle does not
            // change which mapping is chosen or what it writes.
            h.result = r;
            if (interceptors != null)
                triggerInterceptorPostHandle(request, response, h);
            // generate response by phase match
            if (!response.isCommitted())
            {
                // Reached only when neither the action nor postHandle has committed the response;
                // otherwise no mapping or cache header is applied.
                IResponseMapping mapping = null;
                if (rspMappings != null)
                {
                    for (int i = 0; i < rspMappings.length; i++)
                    {
                        if (rspMappings[i].match(r))
                        {
                            mapping = rspMappings[i].getMapping();
                            break;
                        }
                    }
                }
                if (maxAge >= 0)
                {
                    response.setHeader("Cache-Control", "max-age=" + maxAge);
                    if (maxAge > 0)
                    {
                        // Example maxAge 60: "max-age=60" and Expires now plus 60000 ms; the long
                        // multiply avoids int overflow for large ages.
                        response.setDateHeader("Expires", System.currentTimeMillis() + maxAge * 1000L);
                    }
                }
                // With no matching mapping the framework writes nothing further.
                if (mapping != null)
                    mapping.generateResponse(r, request, response, servletContext, proxyInst);
            }
        }
        catch (Exception ex)
        {
            // Covers failures from the method call, postHandle and response generation alike.
            ex.printStackTrace();
            if (interceptors != null)
            {
                triggerInterceptorAfterHandle(request, response, h, ex);
                if (!response.isCommitted())
                    throw ex;
                else
                    return;
            }
            else
                throw ex;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            // Errors are wrapped so afterCompletion, which takes an Exception, still sees the
            // failure.
            RuntimeException ex = new RuntimeException(e);
            if (interceptors != null)
            {
                triggerInterceptorAfterHandle(request, response, h, ex);
                if (!response.isCommitted())
                    throw ex;
                else
                    return;
            }
            throw ex;
        }
        if (interceptors != null)
        {
            // Success path: afterCompletion runs with a null exception after the response is
            // written.
            triggerInterceptorAfterHandle(request, response, h, null);
        }
    }

    public void service(HttpServletRequest request, HttpServletResponse response, Map<String, String> pathVariables,
        ServletContext servletContext) throws Exception
    {
        // The lock covers the whole of doService, including interceptors and response generation.
        if (serialLock != null)
        {
            synchronized (serialLock)
            {
                doService(request, response, pathVariables, servletContext);
            }
        }
        else
        {
            doService(request, response, pathVariables, servletContext);
        }
    }

    @Override
    public Map<String, String> getPathVariables()
    {
        // The shared proxy holds no per-request state; mappings must use the ActionProxyInstance
        // for path variables and the handle.
        throw new AssertionFailedException();
    }

    @Override
    public ActionHandle getActionHandle()
    {
        throw new AssertionFailedException();
    }

    @Override
    public int getMaxAge()
    {
        return maxAge;
    }
}

/*
 * Carries one call of a wrapped method through its interceptor chain. Each proceed hands the call
 * to the next interceptor in MethodInvocationInfo, which may call proceed again; once all have
 * run, the invoke proxy calls the target with the same receiver and argument array.
 */
package com.belsanex.framework.am;

import java.lang.reflect.Method;

public class ProxyMethodInvocation implements MethodInvocation
{
    private Object                      thisObject;
    private Object[]                    arguments;
    private MethodInvocationInfo        invocationInfo;
    /**
     * Starts at 0 and only grows, so one instance serves a single pass through the chain.
     */
    private int                         interceptorIndex;

    public ProxyMethodInvocation(Object thisObject, Object[] arguments, MethodInvocationInfo invocationInfo)
    {
        this.thisObject = thisObject;
        this.arguments = arguments;
        this.invocationInfo = invocationInfo;
    }

    @Override
    public Object getThis()
    {
        return thisObject;
    }

    @Override
    public Object[] getArguments()
    {
        return arguments;
    }

    @Override
    public Method getMethod()
    {
        return invocationInfo.method;
    }

    @Override
    public Object proceed() throws Throwable
    {
        // With interceptors A and B, proceed runs A and sets the index to 1; A's proceed runs B
        // and sets it to 2; B's proceed reaches the invoke proxy. An interceptor that returns
        // without calling proceed ends the call with its own value.
        if (interceptorIndex < invocationInfo.interceptors.length)
        {
            InvocationInterceptor interceptor = invocationInfo.interceptors[interceptorIndex++];
            return interceptor.invoke(this);
        }
        // The array held here is passed on, so element changes made through getArguments reach the
        // target.
        return invocationInfo.invokeProxy.invoke(thisObject, arguments);
    }
}

/*
 * Per-method data shared by all calls of a wrapped method: the target method, its invoke proxy and
 * its interceptor chain.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.IInvokeProxy;

import java.lang.reflect.Method;

public class MethodInvocationInfo
{
    public Method                     method;
    public IInvokeProxy               invokeProxy;
    public InvocationInterceptor[]    interceptors;
}

/*
 * Supplies one invocation interceptor for each method that match accepts.
 */
package com.belsanex.framework.am;

import java.lang.reflect.Method;

public interface IInvocationInterceptorGenerator
{
    boolean match(Method method);

    InvocationInterceptor generateInvocationInterceptor(Method method);
}

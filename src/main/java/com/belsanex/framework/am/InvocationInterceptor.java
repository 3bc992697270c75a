/*
 * One link in a method call chain; it receives the invocation and may call proceed.
 */
package com.belsanex.framework.am;

public interface InvocationInterceptor
{
    Object invoke(MethodInvocation mi) throws Throwable;
}

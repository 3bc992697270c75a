/*
 * One call in progress: receiver, arguments, method, and proceed to continue the chain.
 */
package com.belsanex.framework.am;

import java.lang.reflect.Method;

public interface MethodInvocation
{
    Object getThis();

    Object[] getArguments();

    Method getMethod();

    Object proceed() throws Throwable;
}

/*
 * Decides per method whether it is wrapped: a non-null generator means yes.
 */
package com.belsanex.framework.am;

import java.lang.reflect.Method;

public interface IClassWrapperFilter
{
    IClassWrapperMethodGenerator filterMethod(Method method);
}

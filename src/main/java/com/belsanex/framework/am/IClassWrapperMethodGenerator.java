/*
 * ClassWrapper calls the before step on all generators, then around, then after; true from around
 * replaces the default call.
 */
package com.belsanex.framework.am;

import com.belsanex.framework.ClassGenerator;

import java.lang.reflect.Method;

public interface IClassWrapperMethodGenerator
{
    boolean generateMethodWrapperBefore(ClassGenerator cg, Method method) throws Exception;

    boolean generateMethodWrapperAround(ClassGenerator cg, Method method) throws Exception;

    boolean generateMethodWrapperAfter(ClassGenerator cg, Method method) throws Exception;
}

/*
 * Callback invoked on a target with an argument array; returns an Object and may throw any
 * Throwable.
 */
package com.belsanex.framework;

public interface IInvokeProxy {
	Object invoke(Object object, Object[] args) throws Throwable;
}

/*
 * Callback that takes one target object and returns an Object; may throw any Exception.
 */
package com.belsanex.framework;

public interface IInvokeGetterProxy {
	public Object invoke(Object ondt) throws Exception;
}

/*
 * Callback that receives a target object and a value and returns nothing; may throw any Exception.
 */
package com.belsanex.framework;

public interface IInvokeSetterProxy {
	public void invoke(Object ondt, Object value) throws Exception;

}

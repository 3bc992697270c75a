/*
 * No-argument factory callback that returns an Object; may throw any Exception.
 */
package com.belsanex.framework;

public interface INewInstanceProxy {
	public Object newInstance() throws Exception;

}

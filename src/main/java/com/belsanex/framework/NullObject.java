/*
 * Empty serializable class; its instances carry no state and serve only as markers.
 */
package com.belsanex.framework;

import java.io.Serializable;

/**
 * 代表一个对象为空.由于空对象在map对象中是未知对象, 所以用NullObject对象来标示空对象.
 */
public class NullObject implements Serializable{
	private static final long serialVersionUID = 1L;
}

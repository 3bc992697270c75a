/*
 * Shared zero-length Object and String arrays for callers that need an empty array.
 */
package com.belsanex.util;

public class ObjectHelper {
	public static Object[] EMPTY_OBJECTS = new Object[0];
	public static String[] EMPTY_STRINGS = new String[0];
}

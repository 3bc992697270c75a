/*
 * Loads a class by its fully qualified name with Class.forName, which also initializes the class.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.ConfigAssertionException;
import com.belsanex.framework.am.IObjectConversion;

public class StringToClassConversion implements IObjectConversion {

	public Object convertObject(Object from) {
		String className = (String)from;
        try {
            Class<?> clazz = Class.forName(className);
            return clazz;
        }
        catch (ClassNotFoundException e) {
            // A class that cannot be found becomes a ConfigAssertionException carrying its name,
            // with the ClassNotFoundException as the cause.
            throw new ConfigAssertionException(
            		"[OM][Error] unknown(unknown): class '" + className + "' not found", e);
        }
	}

}

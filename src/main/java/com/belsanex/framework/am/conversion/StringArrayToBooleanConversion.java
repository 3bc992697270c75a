/*
 * Reads the first element of a String array as a Boolean, using the same accepted words as the
 * array form.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

public class StringArrayToBooleanConversion implements IObjectConversion {

    public Object convertObject(Object from) {
    	String value = StringArrayToStringConversion.convertToString(from);
        // A null input, an empty array, or a null or empty first element gives null rather than
        // false.
        if(value == null || value.isEmpty())
        	return null;
        else {
            if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("on")) {
            	return Boolean.TRUE;
            }
            else
            	return Boolean.FALSE;
        }
    }

}

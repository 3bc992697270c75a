/*
 * Parses the first element of a String array as a Float, giving null when it is missing or empty;
 * the other elements are ignored.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

public class StringArrayToFloatConversion implements IObjectConversion {

    public Object convertObject(Object from) {
    	String value = StringArrayToStringConversion.convertToString(from);
        if(value == null || value.isEmpty())
        	return null;
        else {
            return Float.parseFloat(value);
        }
    }

}

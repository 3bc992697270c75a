/*
 * Parses the first element of a String array as a Double; a null input, an empty array or empty
 * text gives null, and non-numeric text throws NumberFormatException.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

public class StringArrayToDoubleConversion implements IObjectConversion {

    public Object convertObject(Object from) {
    	String value = StringArrayToStringConversion.convertToString(from);
        if(value == null || value.isEmpty())
        	return null;
        else {
            return Double.parseDouble(value);
        }
    }

}

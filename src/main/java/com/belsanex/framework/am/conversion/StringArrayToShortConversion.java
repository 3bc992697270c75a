/*
 * Parses the first element of a String array as an int and narrows it to a Short, so 65537 becomes
 * 1; missing or empty text gives null.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringArrayToShortConversion implements IObjectConversion {

    public Object convertObject(Object from) {
    	String value = StringArrayToStringConversion.convertToString(from);
        if(value == null || value.isEmpty())
        	return null;
        else {
            return (short)StringHelper.parseInt(value);
        }
    }

}

/*
 * Parses the first element of a String array with StringHelper.parseInt, giving null when the
 * input, the array or that element is null or empty.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringArrayToIntegerConversion implements IObjectConversion {

    public Object convertObject(Object from) {
    	String value = StringArrayToStringConversion.convertToString(from);
        if(value == null || value.isEmpty())
        	return null;
        else {
            return StringHelper.parseInt(value);
        }
    }

}

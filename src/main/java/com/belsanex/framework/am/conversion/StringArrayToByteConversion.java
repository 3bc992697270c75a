/*
 * Parses the first element of a String array as a Byte, or gives null when there is no non-empty
 * first element; the int result is narrowed, so 256 becomes 0.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringArrayToByteConversion implements IObjectConversion {

    public Object convertObject(Object from) {
    	String value = StringArrayToStringConversion.convertToString(from);
        if(value == null || value.isEmpty())
        	return null;
        else {
            return (byte)StringHelper.parseInt(value);
        }
    }

}

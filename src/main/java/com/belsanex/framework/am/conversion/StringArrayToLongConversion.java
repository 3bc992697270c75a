/*
 * Parses the first element of a String array with StringHelper.parseLong; a null input, an empty
 * array, or a null or empty first element gives null.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringArrayToLongConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        String value = StringArrayToStringConversion.convertToString(from);
        if(value == null || value.isEmpty())
            return null;
        else {
            return StringHelper.parseLong(value);
        }
    }

}

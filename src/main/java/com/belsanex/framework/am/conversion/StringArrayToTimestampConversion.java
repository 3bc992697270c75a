package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringArrayToTimestampConversion implements IObjectConversion {

    public Object convertObject(Object from) {
    	String value = StringArrayToStringConversion.convertToString(from);
        // As in the other single-value conversions, absent or empty text gives null.
        if(value == null || value.isEmpty())
        	return null;
        else {
            // A value that is not a date text (the date parser throws IllegalArgumentException, or
            // a bare number) is taken as milliseconds since the epoch, so "0" gives the epoch itself.
            if(value.matches("-?\\d+"))
            	return new java.sql.Timestamp(Long.parseLong(value));
            try {
                return StringHelper.parseYYYYMMDDHHmmSSAsTimestamp(value);
            }
            catch(IllegalArgumentException ex) {
                return new java.sql.Timestamp(StringHelper.parseLong(value));
            }
        }
    }

}

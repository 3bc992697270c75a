/*
 * Turns a String array into a java.sql.Timestamp array of equal length, or null for a null input;
 * null entries stay null.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringArrayToTimestampArrayConversion implements IObjectConversion {

	public Object convertObject(Object from) {
		if(from == null)
			return null;
		else {
            String[] arr = (String[]) from;
            java.sql.Timestamp iarr[] = new java.sql.Timestamp[arr.length];
            for(int i = 0; i < arr.length; i++){
            	if(arr[i] != null) {
            		String value = arr[i];
	                if(value == null)
	                	return null;
	                else {
	                    try {
	                        // Each text is first tried as a date-time through StringHelper; when
	                        // that throws IllegalArgumentException, the text is read as
	                        // milliseconds since the epoch, so text parsed as 1000 gives one
	                        // second past the epoch.
	                        iarr[i] = StringHelper.parseYYYYMMDDHHmmSSAsTimestamp(value);
	                    }
	                    catch(IllegalArgumentException ex) {
	                        iarr[i] = new java.sql.Timestamp(StringHelper.parseLong(value));
	                    }
	                }
            	}
            }

            return iarr;

		}
	}
}

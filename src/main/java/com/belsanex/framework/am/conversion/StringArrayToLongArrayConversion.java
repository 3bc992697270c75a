/*
 * Turns a String array into a Long array of equal length by StringHelper.parseLong, or returns
 * null for a null input.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringArrayToLongArrayConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        if(from == null)
            return null;
        else {
            String[] arr = (String[]) from;
            Long iarr[] = new Long[arr.length];
            for(int i = 0; i < arr.length; i++){
                // Null entries stay null at their index instead of being parsed.
                if(arr[i] != null)
                    iarr[i] = StringHelper.parseLong(arr[i]);
            }

            return iarr;

        }
    }
}

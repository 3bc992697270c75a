/*
 * Picks the first element of a String array; the single-value StringArrayTo conversions here parse
 * that value.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

public class StringArrayToStringConversion implements IObjectConversion {

    public static String convertToString(Object from) {
        if(from == null)
            return null;
        else {
            String[] arr = (String[]) from;
            // An empty array gives null, just like a null input.
            if(arr.length == 0)
                return null;
            else
                return arr[0];
        }
    }
    
    public Object convertObject(Object from) {
        return convertToString(from);
    }

}

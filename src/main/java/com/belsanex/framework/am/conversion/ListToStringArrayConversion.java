/*
 * Converts a List into a String array of equal length, filled in iteration order.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import java.util.List;

public class ListToStringArrayConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        List<Object> list = (List<Object>) from;
        String[] arr = new String[list.size()];
        int i = 0;
        for(Object o : list) {
            // Null elements stay null; other values use toString, so the Integer 7 becomes "7".
            if(o != null)
                if(o instanceof String)
                    arr[i] = (String)o;
                else
                    arr[i] = o.toString();
            i++;
        }

        return arr;
    }

}

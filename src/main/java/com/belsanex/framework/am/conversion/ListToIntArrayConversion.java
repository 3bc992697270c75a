/*
 * Converts a List into an int array of equal length, filled in iteration order.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

import java.util.List;

public class ListToIntArrayConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        List<Object> list = (List<Object>) from;
        int[] arr = new int[list.size()];
        int i = 0;
        for(Object o : list) {
            // Null elements leave 0; Integers are unboxed, and Strings and other objects are
            // parsed from their text through StringHelper.parseInt.
            if(o != null)
                if(o instanceof String)
                    arr[i] = StringHelper.parseInt((String)o);
                else if(o instanceof Integer)
                    arr[i] = (Integer)o;
                else
                    arr[i] = StringHelper.parseInt(o.toString());
            i++;
        }

        return arr;
    }

}

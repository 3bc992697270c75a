/*
 * Converts a List into an Integer object array of equal length, with each index matching the
 * list's.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

import java.util.List;

public class ListToIntegerArrayConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        List<Object> list = (List<Object>) from;
        Integer[] arr = new Integer[list.size()];
        int i = 0;
        for(Object o : list) {
            // Null elements stay null; Integers are copied as they are, and other values are
            // parsed from their text by StringHelper.parseInt.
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

/*
 * Converts a List into a Double object array of equal length, filled in iteration order, so each
 * result index matches the list index.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import java.util.List;

public class ListToDoubleObjectArrayConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        List<Object> list = (List<Object>) from;
        Double[] arr = new Double[list.size()];
        int i = 0;
        for(Object o : list) {
            // Null entries stay null and keep their position; non-Double values are parsed from
            // toString.
            if(o != null)
                if(o instanceof String)
                    arr[i] = Double.parseDouble((String)o);
                else if(o instanceof Double)
                    arr[i] = (Double)o;
                else
                    arr[i] = Double.parseDouble(o.toString());
            // The index advances for every element, null or not, which keeps result positions
            // aligned with the list.
            i++;
        }

        return arr;
    }

}

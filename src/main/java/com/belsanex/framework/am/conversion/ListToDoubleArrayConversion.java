/*
 * Converts a List into a double array of equal length, filled in iteration order.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import java.util.List;

public class ListToDoubleArrayConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        List<Object> list = (List<Object>) from;
        double[] arr = new double[list.size()];
        int i = 0;
        for(Object o : list) {
            // Null elements leave 0.0; Doubles are unboxed, and other values go through
            // Double.parseDouble, so "2.5" gives 2.5.
            if(o != null)
                if(o instanceof String)
                    arr[i] = Double.parseDouble((String)o);
                else if(o instanceof Double)
                    arr[i] = (Double)o;
                else
                    arr[i] = Double.parseDouble(o.toString());
            i++;
        }

        return arr;
    }

}

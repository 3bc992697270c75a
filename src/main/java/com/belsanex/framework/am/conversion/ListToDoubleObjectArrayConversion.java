package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import java.util.List;

/**
 * Like the primitive version, this builds a double[], not a Double[], of the list's length.
 */
public class ListToDoubleObjectArrayConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        List<Object> list = (List<Object>) from;
        double[] arr = new double[list.size()];
        int i = 0;
        for(Object o : list) {
            // Null entries stay 0.0 and keep their position; non-Double values are parsed from
            // toString.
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

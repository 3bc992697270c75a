/*
 * Converts a List into a long array of equal length, filled in iteration order.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

import java.util.List;

public class ListToLongArrayConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        List<Object> list = (List<Object>) from;
        long[] arr = new long[list.size()];
        int i = 0;
        for(Object o : list) {
            // Null elements leave 0L; Longs are unboxed, while an Integer or any other non-Long
            // value goes through StringHelper.parseLong on its toString text.
            if(o != null)
                if(o instanceof String)
                    arr[i] = StringHelper.parseLong((String)o);
                else if(o instanceof Long)
                    arr[i] = (Long)o;
                else
                    arr[i] = StringHelper.parseLong(o.toString());
            i++;
        }
        
        return arr;
    }

}

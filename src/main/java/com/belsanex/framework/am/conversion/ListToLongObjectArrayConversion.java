/*
 * Converts a List into a Long object array of equal length, filled in iteration order.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

import java.util.List;

public class ListToLongObjectArrayConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        List<Object> list = (List<Object>) from;
        Long[] arr = new Long[list.size()];
        int i = 0;
        for(Object o : list) {
            // Null elements stay null; Longs are kept, and other values are parsed from their text
            // with StringHelper.parseLong.
            if(o != null)
            	if(o instanceof String)
					arr[i] = StringHelper.parseLong((String) o);
				else if (o instanceof Long)
					arr[i] = (Long) o;
				else
					arr[i] = StringHelper.parseLong(o.toString());
            i++;
        }

        return arr;
    }

}

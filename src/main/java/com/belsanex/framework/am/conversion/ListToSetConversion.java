/*
 * Copies the elements of a List into a new HashSet, so duplicates collapse to one entry and list
 * order is not kept.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListToSetConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        Set<Object> s = new HashSet<Object>();
        s.addAll((List<Object>)from);
        return s;
    }

}

/*
 * Parses a string into an Integer through StringHelper.parseInt, boxing the int result as the
 * Object return.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringToIntegerConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        return StringHelper.parseInt((String)from);
    }

}

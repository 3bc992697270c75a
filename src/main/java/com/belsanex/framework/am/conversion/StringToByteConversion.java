/*
 * Parses a string as an int and narrows it to a byte, so 200 becomes -56.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringToByteConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        return (byte)StringHelper.parseInt((String)from);
    }

}

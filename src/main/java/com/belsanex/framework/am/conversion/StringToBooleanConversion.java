/*
 * Maps a string, case-insensitively, to TRUE for "true", "t", "1" or "on" and to FALSE for
 * anything else, such as "yes".
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

public class StringToBooleanConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        String value = ((String)from).toLowerCase();

        if(value.equals("true") || value.equals("t") || value.equals("1") || value.equals("on"))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }

}

/*
 * Parses the string as an int char code, not as a letter, so 65 gives 'A'.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringToCharacterConversion implements IObjectConversion {

    public Object convertObject(Object from) {
        return (char)StringHelper.parseInt((String)from);
    }

}

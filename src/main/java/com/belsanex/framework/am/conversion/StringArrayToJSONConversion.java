/*
 * Deserializes JSON text into an instance of the class given at construction, through
 * JSONHelper.readObject.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.framework.json.JSONHelper;

public class StringArrayToJSONConversion implements IObjectConversion {
    /**
     * Target type handed to JSONHelper.readObject; set by the constructor.
     */
    public Class<?> jsonClass = null;

    public StringArrayToJSONConversion(Class<?> cls) {
        jsonClass = cls;
    }

    public Object convertObject(Object from) throws Exception {
        if(from == null)
            return null;
        else if(from instanceof String) {
            String str = (String) from;
            if(str.isEmpty())
                return null;
            else
                return JSONHelper.readObject(jsonClass, str);
        }
        else {
            // Any non-String input is cast to a String array and only its first element is read; a
            // null or empty first element gives null.
            String[] strs = (String[]) from;
            if(strs[0] == null || strs[0].isEmpty())
                return null;
            else
                return JSONHelper.readObject(jsonClass, strs[0]);
        }
    }
}

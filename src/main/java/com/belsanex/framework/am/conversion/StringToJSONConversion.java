/*
 * Deserializes JSON text into the class given at construction, through JSONHelper.readObject.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.framework.json.JSONHelper;

public class StringToJSONConversion implements IObjectConversion {
	   public Class<?> jsonClass = null;

	    public StringToJSONConversion(Class<?> cls) {
	        jsonClass = cls;
	    }

	public Object convertObject(Object from) {
        // Null or empty input gives null, and so does any exception while reading, so bad JSON
        // never propagates.
        if(from == null || ((String) from).isEmpty())
            return null;
        else {
            try {
                return JSONHelper.readObject(jsonClass, (String) from);
            } catch (Exception e) {
                return null;
            }
        }
	}

}

/*
 * Parses the first element of a String array into an org.json JSONObject, ignoring the rest.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StringArrayToJSONObjectConversion implements IObjectConversion {

    public static JSONObject convertToJSONObject(Object from) {
        if(from == null)
            return null;
        else {
            String[] arr = (String[]) from;
            // An empty array gives null rather than an index error.
            if(arr.length == 0)
                return null;
            else {
                try {
                    return new JSONObject(new JSONTokener(arr[0]));
                }
                catch(JSONException e) {
                    // Malformed JSON text also gives null, so callers cannot tell it apart from
                    // missing input.
                    return null;
                }
            }
        }
    }
    
    public Object convertObject(Object from) {
    	return convertToJSONObject(from);
    }

}

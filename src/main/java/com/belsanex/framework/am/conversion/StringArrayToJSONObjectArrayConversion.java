/*
 * Parses each element of a String array into an org.json JSONObject, giving an array of equal
 * length, or null for a null input.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import org.json.JSONObject;
import org.json.JSONTokener;

public class StringArrayToJSONObjectArrayConversion implements IObjectConversion {

    public static JSONObject[] convertToJSONObjectArray(Object from) {
        if(from == null)
            return null;
        else {
            String[] arr = (String[]) from;
            JSONObject[] objects = new JSONObject[arr.length];
            // The try wraps the whole loop, so one element that fails to parse makes the method
            // return null instead of a partly filled array.
            try {
                for (int i = 0; i < arr.length; i++) {
                    objects[i] = new JSONObject(new JSONTokener(arr[i]));
                }


            }
            catch(Exception e) {
                return null;
            }

            return objects;
        }
    }
    
    public Object convertObject(Object from) {
    	return convertToJSONObjectArray(from);
    }

}

/*
 * Parses a string into an org.json JSONObject, giving null instead of throwing when the input is
 * null or is not valid JSON object text.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StringToJSONObjectConversion implements IObjectConversion
{
    /**
     * A null input returns null before the tokener is built, so callers get null both for no input
     * and for bad input.
     */
    public static JSONObject convertToJSONObject(String from)
    {
        if (from == null)
        {
            return null;
        }
        
        try
        {
            return  new JSONObject(new JSONTokener(from));
        }
        catch (JSONException e)
        {
            return null;
        }
    }

	@Override
	public Object convertObject(Object from)
	{
		return convertToJSONObject((String)from);
	}
}

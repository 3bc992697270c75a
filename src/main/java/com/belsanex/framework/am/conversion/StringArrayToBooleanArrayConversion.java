/*
 * Turns a String array into a Boolean array of equal length, or returns null for a null input.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

public class StringArrayToBooleanArrayConversion implements IObjectConversion {

	public Object convertObject(Object from) {
		if(from == null)
			return null;
		else {
            String[] arr = (String[]) from;
            Boolean iarr[] = new Boolean[arr.length];
            for(int i = 0; i < arr.length; i++){
            	if(arr[i] != null) {
            		String value = arr[i];
	                // A case-insensitive "true", "t", "1" or "on" gives true; any other text,
	                // including "yes" or "", gives false, while null entries stay null.
	                if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("on")) {
	                	iarr[i] = true;
	                }
	                else {
		                	iarr[i] = false;
		            }
            	}
            }

            return iarr;

		}
	}
}

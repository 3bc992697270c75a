/*
 * Turns a String array into a Short array of equal length, or null for a null input; null entries
 * stay null.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringArrayToShortArrayConversion implements IObjectConversion {

	public Object convertObject(Object from) {
		if(from == null)
			return null;
		else {
            String[] arr = (String[]) from;
            Short iarr[] = new Short[arr.length];
            for(int i = 0; i < arr.length; i++){
            	// Parsed ints are narrowed to short, so 70000 becomes 4464.
            	if(arr[i] != null)
            		iarr[i] = (short)StringHelper.parseInt(arr[i]);
            }

            return iarr;

		}
	}
}

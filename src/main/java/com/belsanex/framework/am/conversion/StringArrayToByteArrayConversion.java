/*
 * Turns a String array into a Byte array of equal length; a null input gives null and null entries
 * stay null.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringArrayToByteArrayConversion implements IObjectConversion {

	public Object convertObject(Object from) {
		if(from == null)
			return null;
		else {
            String[] arr = (String[]) from;
            Byte iarr[] = new Byte[arr.length];
            for(int i = 0; i < arr.length; i++){
            	// The parsed int is narrowed to a byte, so an int of 300 becomes 44.
            	if(arr[i] != null)
            		iarr[i] = (byte)StringHelper.parseInt(arr[i]);
            }

            return iarr;

		}
	}
}

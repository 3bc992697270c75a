/*
 * Parses each element of a String array into a Date using the default date style and locale,
 * giving a Date array of equal length, or null for a null input.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class StringArrayToDateArrayConversion implements IObjectConversion {

	/**
	 * A single DateFormat shared by all calls; DateFormat is not thread-safe, which is why parse
	 * runs under a lock on it.
	 */
	private static DateFormat dateFormat = DateFormat.getDateInstance();

	public Object convertObject(Object from) {
		if(from == null)
			return null;
		else {
            String[] arr = (String[]) from;
            Date iarr[] = new Date[arr.length];
            for(int i = 0; i < arr.length; i++){
            	if(arr[i] != null) {
            		String value = arr[i];
	                if(value == null)
	                	return null;
	                else {
	                    Date t = null;
	                    try {
	                        synchronized (dateFormat) {
	                            t = dateFormat.parse(value);
	                        }
	                    } catch (ParseException e) {
	                        // Text the format rejects is printed to standard error and leaves that
	                        // slot null instead of failing the whole array.
	                        e.printStackTrace();
	                    }
	                    iarr[i] = t;
	                }
            	}
            }

            return iarr;

		}
	}
}

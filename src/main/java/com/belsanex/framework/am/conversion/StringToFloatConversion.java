/*
 * Parses a string with Float.parseFloat, so "1.5" gives 1.5f and bad text throws.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

public class StringToFloatConversion implements IObjectConversion {

	public Object convertObject(Object from) {
		return Float.parseFloat((String)from);
	}

}

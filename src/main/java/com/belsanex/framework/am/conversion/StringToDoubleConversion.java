/*
 * Parses a string with Double.parseDouble; text that is not a number throws NumberFormatException.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

public class StringToDoubleConversion implements IObjectConversion {

	public Object convertObject(Object from) {
		return Double.parseDouble((String)from);
	}

}

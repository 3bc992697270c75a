/*
 * Returns the input unchanged, as the same array instance, with no copy.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

public class StringArrayToStringArrayConversion implements IObjectConversion {

	public Object convertObject(Object from) {
		return from;
	}

}

/*
 * Turns a string into a short by parsing it as an int through StringHelper.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringToShortConversion implements IObjectConversion
{
	@Override
	public Object convertObject(Object from)
	{
		return (short)StringHelper.parseInt((String) from);
	}
}

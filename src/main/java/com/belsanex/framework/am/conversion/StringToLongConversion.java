/*
 * Turns a string into a long by delegating the parsing to StringHelper.parseLong.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

public class StringToLongConversion implements IObjectConversion
{
	@Override
	public Object convertObject(Object from)
	{
		return StringHelper.parseLong((String)from);
	}
}

/*
 * Returns its input unchanged, so the conversion is a pass-through.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

public class StringToStringConversion implements IObjectConversion
{
	@Override
	public Object convertObject(Object from)
	{
		return from;
	}
}

/*
 * Turns a string into a java.sql.Timestamp, with null mapped straight to null.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.util.StringHelper;

import java.sql.Timestamp;

public class StringToTimestampConversion implements IObjectConversion
{

	@Override
	public Object convertObject(Object from)
	{
		String str = (String) from;
		
		if (str == null)
		{
			return null;
		}

		Timestamp t = StringHelper.parseYYYYMMDDHHmmSSAsTimestamp(str);

		return t;
	}
	
}

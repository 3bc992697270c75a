/*
 * Converts a List into a Float object array of equal length, filled in iteration order.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import java.util.List;

public class ListToFloatObjectArrayConversion implements IObjectConversion {

	public Object convertObject(Object from) {
		List<Object> list = (List<Object>) from;
		Float[] arr = new Float[list.size()];
		int i = 0;
		for (Object o : list) {
			// Null elements stay null at their index; Floats are kept as they are, and other
			// values are parsed.
			if (o != null)
				if (o instanceof String)
					arr[i] = Float.parseFloat((String) o);
				else if (o instanceof Float)
					arr[i] = (Float) o;
				else
					arr[i] = Float.parseFloat(o.toString());
			i++;
		}
		return arr;
	}

}

/*
 * Converts a List into a float array of equal length, filled in iteration order.
 */
package com.belsanex.framework.am.conversion;

import com.belsanex.framework.am.IObjectConversion;

import java.util.List;

public class ListToFloatArrayConversion implements IObjectConversion {

	public Object convertObject(Object from) {
		List<Object> list = (List<Object>) from;
		float[] arr = new float[list.size()];
		int i = 0;
		for (Object o : list) {
			// Null elements leave 0.0f; Floats are unboxed, and anything else is parsed with
			// Float.parseFloat.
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

/*
 * Stores settings by id, mainly as strings. As each value is added, it is also stored as an int,
 * long and boolean wherever it parses, so the typed getters return either a stored value or a
 * default. Only addIdValuePair fills the maps; every getter just reads them.
 */
package com.belsanex.util;

import java.util.HashMap;
import java.util.Map;

public class GeneralConfig {

	private String id;
	private Map<String, String> idToStringConfig = new HashMap<String, String>();
	private Map<String, Integer> idToIntConfig = new HashMap<String, Integer>();
	private Map<String, Long> idToLongConfig = new HashMap<String, Long>();
	private Map<String, Boolean> idToBooleanConfig = new HashMap<String, Boolean>();

	public boolean isValid() {
		return true;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Finds only ids whose value parsed as an int. A value such as "3000000000" fits only a long,
	 * so this getter returns defVal for it.
	 */
	public int getInt(String id, int defVal) {
		Integer v = idToIntConfig.get(id);
		if (v == null) {
			return defVal;
		}

		return v.intValue();
	}

	public int getInt(String id) {
		return getInt(id, 0);
	}

	public long getLong(String id, long defVal) {
		Long v = idToLongConfig.get(id);
		if (v == null) {
			return defVal;
		}

		return v.longValue();
	}

	public long getLong(String id) {
		return getLong(id, 0);
	}

	public String getString(String id) {
		return idToStringConfig.get(id);
	}

	public String getString(String id, String defVal) {
		String str = idToStringConfig.get(id);
		if (str == null) {
			return defVal;
		}
		return str;
	}

	/**
	 * A missing value, or one not in the recognised boolean spellings, reads as false.
	 */
	public boolean getBool(String id) {
		Boolean value = idToBooleanConfig.get(id);
		if (value == null) {
			return false;
		}
		return value.booleanValue();
	}

	public boolean getBool(String id, boolean defValue) {
		Boolean value = idToBooleanConfig.get(id);
		if (value == null) {
			return defValue;
		}
		return value.booleanValue();
	}

	/**
	 * Each parse is tried on its own, so "1" is stored as int 1, long 1, Boolean.TRUE and the
	 * string "1". A later value for the same id replaces only the maps it parses into; the other
	 * maps keep their earlier entries.
	 */
	public void addIdValuePair(String id, String value) {
		try {
			int val = Integer.parseInt(value);
			idToIntConfig.put(id, val);
		} catch (NumberFormatException ex) {
			//do nothing
		}

		try {
			long val = Long.parseLong(value);
			idToLongConfig.put(id, val);
		} catch (NumberFormatException ex) {
			//do nothing
		}

		// Only these exact spellings count. For example, "yes" or "tRue" leaves the boolean map
		// unchanged.
		if (value.equals("true") || value.equals("True") || value.equals("TRUE") || value.equals("on") || value.equals("ON") || value.equals("On") || value.equals("1")) {
			idToBooleanConfig.put(id, Boolean.TRUE);
		} else if (value.equals("false") || value.equals("False") || value.equals("FALSE") || value.equals("off") || value.equals("OFF") || value.equals("Off") || value.equals("0")) {
			idToBooleanConfig.put(id, Boolean.FALSE);
		}

		idToStringConfig.put(id, value);
	}

	/**
	 * Checks the string map, which gets every added id, so this is true even when no typed value
	 * parsed.
	 */
	public boolean containsId(String name) {
		return idToStringConfig.containsKey(name);
	}

}

package com.belsanex.framework.memcached.driver.schooner.memcached;

/**
 * Encapsulates a single cache item.
 */
public final class MemCachedItem {

	/** Item value. */
	public Object value;

	/**
	 * CAS token read with the item, for use in a later check-and-set.
	 */
	public long getCasUnique() {
		return casUnique;
	}


	/** CAS unique value. */
	public long casUnique;


	public Object getValue() {
		return value;
	}
}

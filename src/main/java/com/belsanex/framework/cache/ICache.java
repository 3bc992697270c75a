package com.belsanex.framework.cache;

/**
 * AbstractLRUCache treats a put with a null value as removal of the key.
 */
public interface ICache<K, T> {
	/**
	 * Get object with key
	 *
	 * @param key
	 *            the key
	 * @return the correspond value
	 */
	public T get(K key);

	/**
	 * add object to the cache
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void put(K key, T value);

	/**
	 * Clear all the data
	 */
	public void clear();
}

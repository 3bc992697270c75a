package com.belsanex.framework.cache;

/**
 * LRU Cache implementation for memory size limited.
 *
 * @param <K>
 *            Key type
 * @param <T>
 *            Value type
 */
public class MemoryObjectLRUCache<K, T> extends AbstractLRUCache<K, T> {
	// the maximum cachable size, if exceed this limit then clear the oldest
	// entry; negative means no limit
	private long maxCachableSize = -1;

	// current total cache size
	private long currentCacheSize;

	/**
	 * Sets max cachable size of the whole cache;
	 *
	 * @param size
	 *            the size
	 */
	public void setMaxCachableSize(long size) {
		this.maxCachableSize = size;
	}

	/**
	 * When this cache need to remove oldest value;
	 *
	 * @return true if need remove oldest
	 */
	@Override
	public boolean needToRemoveOldest() {
		// Evicts only when strictly over the limit. With a limit of 1000 and entries of 400, the
		// third put reaches 1200 and evicts the oldest, leaving 800.
		if (maxCachableSize >= 0L && this.currentCacheSize > this.maxCachableSize) {
			return true;
		}
		return false;
	}

	/**
	 * Calculate the size of the key and the associated value --- you MUST
	 * override this to get the meaning actual value
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @return the size of the key and value
	 */
	protected int calcKeyAndValueSize(K key, T value) {
		// Counting each entry as 1 makes the limit an entry count.
		return 1;
	}

	/**
	 * When remove a key and value, will subtract the size of this key and value
	 * from the total cache size
	 */
	@Override
	public void onRemoveKeyAndValue(K key, T value) {
		// Must yield the same size on add and remove for an entry, or the total drifts.
		currentCacheSize -= (long) calcKeyAndValueSize(key, value);
	}

	/**
	 * When add new key and value, will add the size to the total cache size
	 *
	 * @param key
	 *            the key to add
	 * @param value
	 *            the associated value
	 * @return wrapped value to be stored in cache data structure
	 */
	@Override
	public T onAddKeyAndValue(K key, T value) {
		currentCacheSize += (long) calcKeyAndValueSize(key, value);
		return value;
	}

	/**
	 * When clear the cache, will reset the total cache size
	 */
	@Override
	public void onClear() {
		currentCacheSize = 0;
	}

	/**
	 * When check the need-op-lock, will return a simple lock object
	 */
	@Override
	protected Object needOpLock() {
		// A lock object here makes every get, put and clear synchronized.
		return new Object();
	}

}

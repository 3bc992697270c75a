package com.belsanex.framework.cache;

/**
 * LRU cache implementation for the fixed byte buffer content
 *
 * @param <K>
 *            the key type
 * @see FixedByteBuffer
 */
public class FixedByteBufferLRUCache<K> extends MemoryObjectLRUCache<K, FixedByteBuffer> {
	// overhead bytes for cached value
	private int overheadSize = 64;

	/**
	 * Set overhead size for calculation
	 *
	 * @param size
	 *            the overhead size in bytes
	 */
	public void setOverhead(int size) {
		overheadSize = size;
	}

	/**
	 * Calculate the key overhead
	 *
	 * @param key
	 *            the key
	 * @return the overhead size
	 */
	public int calcKeySize(K key) {
		return 0;
	}

	/**
	 * Override super class implementation and add the calculation of the content
	 * data
	 */
	@Override
	protected int calcKeyAndValueSize(K key, FixedByteBuffer value) {
		// For example, a 1000-byte buffer costs 1000 + 0 + 64 = 1064. Change the overhead only
		// while empty, since removal recomputes the size.
		return value.size() + calcKeySize(key) + overheadSize;
	}
}

package com.belsanex.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A utility class for caching references to objects referenced from multiple
 * concurrent threads.
 * 
 * Items are kept in two alternating maps; when the current map reaches half
 * of maxSize the other map is cleared and becomes the current one.
 * 
 * @param T
 *            specifies the type of the item stored in the set
 */
public class CachedSet<T> {
	@SuppressWarnings("unchecked")
	private ConcurrentHashMap<?,?>[] sets = new ConcurrentHashMap[2];
	private int maxSize;
	private int cacheIndex;

	/**
	 * Each map takes up to maxSize/2 keys before a switch. A key stays visible through the next
	 * switch and is dropped when its map is cleared at the one after.
	 */
	public CachedSet(int maxSize) {
		this.maxSize = maxSize;
		sets[0] = new ConcurrentHashMap<T,T>();
		sets[1] = new ConcurrentHashMap<T,T>();
	}

	public void clear() {
		synchronized (sets) {
			sets[0].clear();
			cacheIndex = 0;
			sets[1].clear();
		}
	}

	/**
	 * Sets the maximum size (including internal cache)
	 * 
	 * @param maxSize
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	@SuppressWarnings("unchecked")
	final public boolean contains(T key) {
		ConcurrentHashMap<T,T> cache;
		cache = (ConcurrentHashMap<T,T>)sets[cacheIndex & 1];
		if (cache.containsKey(key))
			return true;

		cache = (ConcurrentHashMap<T,T>)sets[(cacheIndex + 1) & 1];
		return cache.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	public final void add(T key) {
		ConcurrentHashMap<T, T> cache = (ConcurrentHashMap<T, T>) sets[cacheIndex & 1];
		cache.put(key, key);

		// in extreme concurrency situations other threads may also do that but
		// synchronize should work...
		synchronized (sets) {
			// A maxSize below 2 gives a threshold of 0, so every add switches maps and only the
			// latest key remains.
			if (cache == sets[cacheIndex & 1] && cache.size() >= (maxSize / 2)) {
				cacheIndex += 1;
				cache = (ConcurrentHashMap<T, T>) sets[cacheIndex & 1];
				cache.clear();
			}
		}
	}

}

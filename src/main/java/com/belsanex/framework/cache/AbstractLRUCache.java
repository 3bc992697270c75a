package com.belsanex.framework.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract LRU cache implementation for specified types of key and value
 *
 * @param <K>
 *            the key type
 * @param <T>
 *            the value type
 */
public abstract class AbstractLRUCache<K, T> implements ICache<K, T> {
	/**
	 * Each node sits in both the key map and the history list; older points toward the oldest end,
	 * newer toward the newest end.
	 */
	public static class LRUCacheNode<K1, T1> {
		public LRUCacheNode<K1, T1> older;

		public LRUCacheNode<K1, T1> newer;

		public K1 key;

		public T1 value;
	}

	/**
	 * newest cached object at the history double linked list
	 */
	protected LRUCacheNode<K, T> newest;

	/**
	 * oldest cached object at the history double linked list
	 */
	protected LRUCacheNode<K, T> oldest;

	/**
	 * map key to the cached node in the double linked history list
	 */
	protected Map<K, LRUCacheNode<K, T>> keyToNodeMap = new HashMap<K, LRUCacheNode<K, T>>();

	/**
	 * object for synchronization locking; null means no synchronized locking,
	 * the user is responsible for concurrency control in this case.
	 */
	protected Object opLock = needOpLock();

	/**
	 * total cached object hit count
	 */
	protected long cachedObjectHit;

	/**
	 * total cached object access request count
	 */
	protected long cachedObjectAccess;

	/**
	 * Get current cached object count
	 *
	 * @return count of cached object
	 */
	public int getCachedObjectCount() {
		return keyToNodeMap.size();
	}

	/**
	 * Get current cached object hit count
	 *
	 * @return count of hit object
	 */
	public long getCachedObjectHit() {
		return cachedObjectHit;
	}

	/**
	 * Get current cache object access count
	 *
	 * @return count of cached object access
	 */
	public long getCachedObjectAccess() {
		return cachedObjectAccess;
	}

	// move current node to the newest position and renew its history
	private void renew(LRUCacheNode<K, T> node) {
		// An already-newest node is left in place; unlinking and relinking it would change
		// nothing.
		if (node == newest) {
			return;
		}

		removeFromHistory(node);
		addToHistoryAsNewest(node);
	}

	// add node to the newest position
	private void addToHistoryAsNewest(LRUCacheNode<K, T> node) {
		node.newer = null;
		if (newest == null) {
			node.older = null;
			newest = node;
			oldest = node;
		} else {
			newest.newer = node;
			node.older = newest;
			newest = node;
		}
	}

	// remove node from history double linked list
	private void removeFromHistory(LRUCacheNode<K, T> node) {
		// The node must currently be linked. In the oldest branch it is not newest, so at least
		// two nodes exist and oldest.newer is non-null.
		if (node == newest) { // if node is newest, than move pointer
			newest = newest.older;
			if (newest == null) {
				oldest = null; // this means there are only one node in the
								// cache
			} else {
				newest.newer = null;
			}
		} else if (node == oldest) { // if node is oldest, than move pointer
			oldest.newer.older = null;
			oldest = oldest.newer;
		} else { // node is in the middle of the list
			node.newer.older = node.older;
			node.older.newer = node.newer;
		}

		node.newer = null;
		node.older = null;
	}

	/**
	 * Get object with key, should be called in synchronized block if op-lock
	 * exists
	 *
	 * @param key
	 *            the key
	 * @return the corresponding value if it exists, otherwise null
	 */
	private final T getNoLock(K key) {
		LRUCacheNode<K, T> node = keyToNodeMap.get(key);
		// Every lookup counts as an access; a hit also moves the node to newest.
		cachedObjectAccess++;
		if (node != null) {
			cachedObjectHit++;
			renew(node);
			return node.value;
		}
		return null;
	}

	/**
	 * Get object with key
	 */
	@Override
	public T get(K key) {
		if (opLock != null) {
			synchronized (opLock) {
				return getNoLock(key);
			}
		} else {
			return getNoLock(key);
		}
	}

	/**
	 * Add value for the key to cache, should be called in synchronized block if
	 * op-lock exists; a null value removes the key
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void putNoLock(K key, T value) {
		if (value != null) {
			// An existing key keeps its old value and position; the new value is ignored.
			if (keyToNodeMap.containsKey(key)) { // already has value is the
													// cache
				return; // do nothing
			}

			LRUCacheNode<K, T> node = new LRUCacheNode<K, T>();
			node.key = key;
			// The stored value is whatever the subclass hook returns, which need not be the
			// argument.
			node.value = onAddKeyAndValue(key, value);

			keyToNodeMap.put(key, node);
			addToHistoryAsNewest(node);

			// Eviction runs after linking, so the entry just added is evicted itself when it alone
			// exceeds the limit.
			while (needToRemoveOldest()) {
				removeOldest();
			}
		} else {
			// A null value removes the key and tells the subclass through onRemoveKeyAndValue.
			LRUCacheNode<K, T> node = keyToNodeMap.get(key);
			if (node != null) { // find the node and value is to be clear
								// immediately
				// remove specified value
				removeFromHistory(node);
				keyToNodeMap.remove(key);
				onRemoveKeyAndValue(node.key, node.value);
			}
		}
	}

	/**
	 * Add value for the key to cache
	 */
	@Override
	public void put(K key, T value) {
		if (opLock != null) {
			synchronized (opLock) {
				putNoLock(key, value);
			}
		} else {
			putNoLock(key, value);
		}
	}

	/**
	 * Do clear, should be called in synchronized block if op-lock exists
	 */
	public void clearNoLock() {
		// Entries are dropped without onRemoveKeyAndValue calls, so onClear must reset any totals;
		// hit and access counters are kept.
		newest = null;
		oldest = null;
		keyToNodeMap.clear();

		onClear();
	}

	/**
	 * Do clear
	 */
	@Override
	public void clear() {
		if (opLock != null) {
			synchronized (opLock) {
				clearNoLock();
			}
		} else {
			clearNoLock();
		}
	}

	// remove the oldest node
	protected T removeOldest() {
		// The cache must not be empty. The node is saved first because removeFromHistory moves
		// oldest and clears its links.
		keyToNodeMap.remove(oldest.key); // remove also from map
		LRUCacheNode<K, T> o = oldest;
		removeFromHistory(oldest);

		onRemoveKeyAndValue(o.key, o.value);

		return o.value;
	}

	/**
	 * When this cache need to remove oldest value;
	 *
	 * @return true if need remove oldest
	 */
	public abstract boolean needToRemoveOldest();

	/**
	 * When remove a key and value, should implement by sub class
	 *
	 * @param key
	 *            the key to remove
	 * @param value
	 *            the value of the key to remove
	 */
	public abstract void onRemoveKeyAndValue(K key, T value);

	/**
	 * When add new key and value, should implemented by sub class
	 *
	 * @param key
	 *            the key to add
	 * @param value
	 *            the associated value
	 * @return wrapped value to be stored in cache data structure
	 */
	public abstract T onAddKeyAndValue(K key, T value);

	/**
	 * When clear the cache, should implemented by sub class
	 */
	public abstract void onClear();

	/**
	 * Provide the synchronization lock object, may be overridden by sub class
	 *
	 * @return the lock object, or null if the operations need no
	 *         synchronization lock
	 */
	protected Object needOpLock() {
		return null;
	}
}

/*
 * Maps keys to values under a size limit and evicts the least recently used entry when a new key
 * would exceed that limit. A hash map finds each node. The nodes also form a doubly linked list
 * running from iNewest back to iOldest through iOld, with iNew pointing the other way. Hits in set
 * and get move the node to the newest end. The map is synchronized, but the list links are changed
 * outside any lock.
 */
package com.belsanex.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LRUCache<K, V> {

	protected static class LRUCacheNode<K1, V1> {
		LRUCacheNode<K1, V1> iNew;
		LRUCacheNode<K1, V1> iOld;
		K1 iKey;
		V1 iValue;

		public LRUCacheNode() {

		}

		public LRUCacheNode(K1 k, V1 v) {
			iKey = k;
			iValue = v;
		}

		public void set(K1 k, V1 v) {
			iKey = k;
			iValue = v;
		}

		public K1 getKey() {
			return iKey;
		}

		public V1 get() {
			return iValue;
		}
	}

	private int iMaxItems;
	private LRUCacheNode<K, V> iNewest;
	private LRUCacheNode<K, V> iOldest;
	private Map<K, LRUCacheNode<K, V>> iHash;

	public LRUCache(int maxItems) {
		iMaxItems = maxItems;

		iHash = Collections.synchronizedMap(new HashMap<K, LRUCacheNode<K, V>>());
	}

	public int size() {
		return iHash.size();
	}

	public int maxSize() {
		return iMaxItems;
	}

	/**
	 * Unlinks the node and relinks it at the newest end. set and get call this on every hit.
	 */
	public void touch(LRUCacheNode<K, V> node) { // move to newest
		remove(node);
		add(node);
	}

	/**
	 * Handles three cases: the newest node, the oldest node, or an inner node. A lone node is both
	 * newest and oldest, so the first branch handles it and leaves both ends null. The map is not
	 * changed here.
	 */
	private void remove(LRUCacheNode<K, V> node) {
		if (node == iNewest) {
			iNewest = iNewest.iOld;
			if (iNewest == null) {
				iOldest = null;
			} else {
				iNewest.iNew = null;
			}

		} else if (node == iOldest) {
			iOldest.iNew.iOld = null;
			iOldest = iOldest.iNew;
		} else {
			node.iNew.iOld = node.iOld;
			node.iOld.iNew = node.iNew;
		}
	}

	/**
	 * Drops the key from the map, unlinks the node, and then passes the evicted value to onRemove.
	 */
	private void removeOldest() {
		iHash.remove(iOldest.getKey());
		LRUCacheNode<K, V> o1 = iOldest;
		remove(iOldest);
		onRemove(o1.get());
	}

	/**
	 * Hook that is called only for evictions, not for remove(key).
	 */
	public void onRemove(V v) {

	}

	private void add(LRUCacheNode<K, V> node) {
		node.iNew = null;
		if (iNewest == null) {
			node.iOld = null;
			iNewest = node;
			iOldest = node;
		} else {
			iNewest.iNew = node;
			node.iOld = iNewest;
			iNewest = node;
		}
	}

	public void setMaxItems(int maxItems) {
		iMaxItems = maxItems;
		int count = iHash.size();
		// A limit of zero or less means unbounded, so nothing is evicted. For example, shrinking 5
		// entries to a limit of 3 evicts the two oldest.
		while (iMaxItems > 0 && count > iMaxItems) {
			removeOldest();
			count--;
		}
	}

	public void set(K key, V obj) {
		LRUCacheNode<K, V> node = iHash.get(key);
		if (node != null) {
			// For an existing key, this replaces the value and moves the node to newest, with no
			// eviction.
			node.set(key, obj);
			touch(node);
		} else {
			if (iMaxItems > 0) {
				// Evicts before inserting. With a limit of 2 after storing A then B, setting C
				// removes A.
				if (iHash.size() >= iMaxItems) {
					removeOldest();
				}
			}
			node = new LRUCacheNode<K, V>(key, obj);
			add(node);
			iHash.put(key, node);
		}
	}

	/**
	 * Returns the node without marking it as recently used.
	 */
	public LRUCacheNode<K, V> getNode(K key) {
		return iHash.get(key);
	}

	public V get(K key) {
		LRUCacheNode<K, V> node = getNode(key);
		if (node != null) {
			touch(node);
			return node.get();
		}
		return null;
	}

	/**
	 * Unlinks the entry without calling onRemove.
	 */
	public void remove(K key) {
		LRUCacheNode<K, V> node = iHash.get(key);
		if (node != null) {
			iHash.remove(key);
			remove(node);
		}
	}
}

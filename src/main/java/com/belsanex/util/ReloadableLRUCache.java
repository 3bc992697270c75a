/*
 * Keeps loaded values in an LRU cache and loads misses through the subclass's reload, which runs
 * outside the lock so a slow load does not block other callers. Every lookup, insert and removal
 * here synchronizes on iWriteLock, which also guards the get and hit counters, and unload is
 * called on values the cache drops through onRemove or remove.
 */
package com.belsanex.util;

public abstract class ReloadableLRUCache<K, V> extends LRUCache<K, V> {
	Object iReadLock = new Object();
	Object iWriteLock = new Object();
	long iGetCount, iHitCount;

	public ReloadableLRUCache(int maxItems){
		super(maxItems);
	}
	public V get(K key, Object loadParam) {
		LRUCache.LRUCacheNode<K, V> node;
		synchronized (iWriteLock) {
			iGetCount++;
			node = getNode(key);
			if (node != null) {
				iHitCount++;
				super.touch(node);
				return node.get();
			}
		}
		// If another thread cached the key during this reload, its node wins: the value just
		// loaded is unloaded and the cached one is returned.
		V v = reload(key, loadParam);
		synchronized (iWriteLock) {
			node = getNode(key);
			if (node != null) {
				unload(v);
				iHitCount++;
				super.touch(node);
				return node.get();
			}
			set(key, v);
			return v;
		}
	}

	public void set(K key, V v, Object loadParam) {
		synchronized (iWriteLock) {
			super.set(key, v);
		}
	}

	@Override
	public void onRemove(V v) {
		synchronized (iWriteLock) {
			unload(v);
		}		
	}

	public void remove(K key, Object loadParam) {
		synchronized (iWriteLock) {
			LRUCache.LRUCacheNode<K, V> node = getNode(key);
			super.remove(key);
			if (node != null)
				unload(node.get());
		}
	}

	public abstract V reload(K key, Object loadParam);

	public abstract void unload(V v);
	
	public static int count = 0;
}

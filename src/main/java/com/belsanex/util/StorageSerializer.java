/*
 * Queues items waiting to be inserted or updated in storage and hands them in batches to a
 * subclass's doCommitAdding and doCommitUpdating. Producers call add or update; when either queue
 * reaches the flush threshold they notify the shared commit monitor, so a writeback thread waiting
 * on it wakes early. That thread calls activeCommitAdding and activeCommitUpdating, which empty
 * the queues and commit their contents. The monitor must be set before any add or update, since
 * both synchronize on it.
 */
package com.belsanex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class StorageSerializer<V> {
	/**
	 * Insertion-ordered sets, so queuing the same item twice keeps one entry in its first
	 * position; each set is locked on itself while it changes.
	 */
	private Set<V> iAddList = new LinkedHashSet<V>();
	private Set<V> iUpdateList = new LinkedHashSet<V>();
	private int iMaxItemsAtOnce;
	private boolean bCanCommit = true;
	Object iCommitMonitor;
	public String iName;
	long iTotalAdding, iTotalUpdating;

	public long getTotalAdding() {
		return iTotalAdding;
	}

	public long getTotalUpdating() {
		return iTotalUpdating;
	}

	public String getName() {
		return iName;
	}

	public StorageSerializer(String name, int items) {
		iMaxItemsAtOnce = items;
		iName = name;
	}

	public StorageSerializer() {
		iMaxItemsAtOnce = 100;
		iName = "";
	}

	public void setName(String name) {
		this.iName = name;
	}

	public void setFlushThreshold(int maxItemsAtOnce) {
		iMaxItemsAtOnce = maxItemsAtOnce;
	}

	public void setCommitMonitor(Object iCommitMonitor) {
		this.iCommitMonitor = iCommitMonitor;
	}

	/**
	 * Counts every call, duplicates included, so iTotalAdding can exceed the number of items
	 * committed.
	 */
	public void add(V ob) {
		synchronized (iAddList) {
			iTotalAdding++;
			iAddList.add(ob);
		}
		synchronized (iCommitMonitor) {
			if (bCanCommit && iAddList.size() >= iMaxItemsAtOnce) {
				iCommitMonitor.notify();
			}
		}
	}
	
	public void update(V[] set) {
		for (V v : set) {
			update(v);
		}
	}
	public void update(List<V> set) {
		for (V v : set) {
			update(v);
		}
	}
	public void update(Set<V> set) {
		for (V v : set) {
			update(v);
		}
	}
	public void add(V[] set) {
		for (V v : set) {
			add(v);
		}
	}
	public void add(List<V> set) {
		for (V v : set) {
			add(v);
		}
	}
	public void add(Set<V> set) {
		for (V v : set) {
			add(v);
		}
	}
	public void update(V ob) {
		synchronized (iAddList) {
			// An item still waiting to be inserted stays in the add queue and is not counted as an
			// update, since the insert will carry its current state.
			if (iAddList.contains(ob)) {
				iAddList.add(ob);
				return;
			}
		}
		synchronized (iUpdateList) {
			iTotalUpdating++;
			iUpdateList.add(ob);
		}
		synchronized (iCommitMonitor) {
			if (bCanCommit && iUpdateList.size() >= iMaxItemsAtOnce) {
				iCommitMonitor.notify();
			}
		}
	}

	public abstract void doCommitAdding(Object[] ob, Object lsc)
			throws StorageSerializerOperationException;

	public abstract void doCommitUpdating(Object[] ob, Object lsc)
			throws StorageSerializerOperationException;
	public boolean needCommitAdding(){
		if(iAddList.size() > 0){
			return true;
		}
		return false;
	}
	public int getAddingCount(){
		return iAddList.size();
	}
	public int getUpdatingCount(){
		return iUpdateList.size();
	}
	/**
	 * Takes at most as many items as the size read on entry, so items added while it drains wait
	 * for the next call; drained items leave the queue before the commit runs.
	 */
	public void activeCommitAdding(Object lsc) {
		if (iAddList.size() > 0) {
			Object[] arr = new Object[iAddList.size()];
			synchronized (iAddList) {
				int count = 0;
				for (Iterator<V> it = iAddList.iterator(); count < arr.length && it.hasNext();) {
					arr[count++] = it.next();
					it.remove();
				}
			}
			try {
				if(arr.length > 0)
					doCommitAdding(arr, lsc);
			} catch (StorageSerializerOperationException e1) {
				// A failed batch is retried once; if the retry fails too, the trace is printed and
				// those items are not queued again.
				try {
					doCommitAdding(arr, lsc);
				} catch (StorageSerializerOperationException e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	public boolean needCommitUpdating(){
		if(iUpdateList.size() > 0){
			return true;
		}
		return false;
	}

	public void activeCommitUpdating(Object lsc) {
		if (iUpdateList.size() > 0) {
			Object[] arr = new Object[iUpdateList.size()];
			synchronized (iUpdateList) {
				int count = 0;
				for (Iterator<V> it = iUpdateList.iterator(); count < arr.length && it.hasNext();) {
					arr[count++] = it.next();
					it.remove();
				}
			}
			try {
				if(arr.length > 0)
					doCommitUpdating(arr, lsc);
			} catch (StorageSerializerOperationException e1) {
				try {
					doCommitUpdating(arr, lsc);
				} catch (StorageSerializerOperationException e2) {
					e2.printStackTrace();
				}
			}
		}
	}
	public void cleanUp(){}
	
	public boolean isAction(){ return false;}
	/**
	 * Reports the queue sizes, running totals and the flush threshold, which is written as both
	 * ladd and lupdate because adds and updates share one limit.
	 */
	public void writeTo(JSONWriter w) {
		w.writeProperty("name", getName());
		w.writeProperty("add", getAddingCount());
		w.writeProperty("update", getUpdatingCount());
		w.writeProperty("ladd", iMaxItemsAtOnce);
		w.writeProperty("lupdate", iMaxItemsAtOnce);
		w.writeProperty("tadd", iTotalAdding);
		w.writeProperty("tupdate", iTotalUpdating);
	}
}

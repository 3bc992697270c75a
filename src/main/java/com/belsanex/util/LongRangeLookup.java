/*
 * Finds which inclusive [fromValue, toValue] range holds a value, using binary search over ranges
 * sorted by fromValue. The search relies on the ranges not overlapping.
 */
package com.belsanex.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class LongRangeLookup {
	public static class Entry {
		public long fromValue;
		public long toValue;
	}

	private Entry[] lookupTable;

	public Entry[] getLookupTable() {
		return lookupTable;
	}

	/**
	 * Sorts the given array in place and keeps that same array, so later caller changes to it
	 * affect lookups.
	 */
	public void setLookupTable(Entry[] lookupTable) {
		Arrays.sort(lookupTable, new Comparator<Entry>() {
			@Override
			public int compare(Entry o1, Entry o2) {
				return Long.compare(o1.fromValue, o2.fromValue);
			}
		});
		this.lookupTable = lookupTable;
	}

	public void setLookupTable(List<? extends Entry> lookupTable) {
		if (lookupTable == null) {
			this.lookupTable = null;
		} else {
			this.setLookupTable(lookupTable.toArray(new Entry[lookupTable.size()]));
		}
	}

	/**
	 * When extractly is false, a value in the gap after a range returns that range. For example,
	 * with [1,5] and [10,20], the value 7 returns [1,5]; when extractly is true it returns null. A
	 * value below the first range or above the last one returns null either way.
	 */
	public Entry lookup(long value, boolean extractly) {
		if (lookupTable == null) {
			return null;
		}
		int low = 0;
		int hi = lookupTable.length - 1;
		int mid = 0;

		while (low <= hi) {
			mid = (low + hi) >>> 1;
			Entry d = lookupTable[mid];

			if (value >= d.fromValue && value <= d.toValue) {
				return d;
			}
			if (value < d.fromValue) {
				hi = mid - 1;
				continue;
			}
			if (mid + 1 < lookupTable.length && !extractly) {
				Entry t = lookupTable[mid + 1];
				if (value < t.fromValue) {
					return d;
				}
			}
			low = mid + 1;
		}
		return null;
	}
}

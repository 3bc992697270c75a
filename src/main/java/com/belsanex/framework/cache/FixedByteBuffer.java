/*
 * Wraps a byte array whose length, reported by size, counts toward the LRU caches' memory totals,
 * and starts as ByteArrayHelper.ZERO_BYTES.
 */
package com.belsanex.framework.cache;

import com.belsanex.util.ByteArrayHelper;

public class FixedByteBuffer {
	private byte[] buffer = ByteArrayHelper.ZERO_BYTES;

	public FixedByteBuffer() {
		buffer = ByteArrayHelper.ZERO_BYTES;
	}

	public FixedByteBuffer(byte[] bytes, boolean copy) {
		if (copy) {
			copy(bytes);
		} else {
			set(bytes);
		}
	}

	public FixedByteBuffer(byte[] bytes, int offset, int length) {
		copy(bytes, offset, length);
	}

	/**
	 * Keeps the caller's array itself, so later writes to that array show in get and size.
	 */
	public void set(byte[] bytes) {
		buffer = bytes;
	}

	public void copy(byte[] bytes) {
		buffer = ByteArrayHelper.dup(bytes);
	}

	public void copy(byte[] bytes, int offset, int length) {
		buffer = ByteArrayHelper.dup(bytes, offset, length);
	}

	public byte[] get() {
		return buffer;
	}

	public int size() {
		return buffer.length;
	}
}

/*
 * Describes a slice of a byte array as an array, a start offset and a length, so code can point at
 * part of a buffer without copying it. The constructors and assign overloads build the same three
 * values from an array or from another slice, and equalsTo compares slice contents.
 */
package com.belsanex.util;

public class BytesRef {
	public byte[] bytes; // reference to byte array
	public int offset; // start offset of byte array reference
	public int length; // byte array reference length

	public BytesRef(byte[] bytes, int offset, int length) {
		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
	}

	public BytesRef(byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	public BytesRef() {
	}

	public final int offset() {
		return offset;
	}

	public final byte[] bytes() {
		return bytes;
	}

	public final int length() {
		return length;
	}

	public BytesRef(BytesRef o) {
		this(o.bytes, o.offset, o.length);
	}

	public BytesRef(BytesRef o, int offset) {
		// The offset is relative to o's start, so o at offset 10 with length 20 and offset 5 gives
		// offset 15 and length 15; the array itself is shared.
		this(o.bytes, o.offset + offset, o.length - offset);
	}

	public BytesRef(BytesRef o, int offset, int length) {
		this(o.bytes, o.offset + offset, length);
	}

	public void assign(byte[] bytes, int offset, int length) {
		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
	}

	public void assign(byte[] bytes) {
		assign(bytes, 0, bytes.length);
	}

	public void assign(BytesRef o) {
		assign(o.bytes, o.offset, o.length);
	}

	public void assign(BytesRef o, int offset) {
		assign(o.bytes, o.offset + offset, o.length - offset);
	}

	public void assign(BytesRef o, int offset, int length) {
		assign(o.bytes, o.offset + offset, length);
	}

	// reference equals (saves an array loop...)
	public boolean equalsTo(byte[] bytes, int offset, int length) {
		// A length mismatch ends the check before any byte is read.
		if (length != this.length)
			return false;
		// For the same array, matching offsets mean equal without comparing bytes.
		if (bytes == this.bytes && offset == this.offset)
			return true;
		return ByteArrayHelper.equals(this.bytes, this.offset, bytes, offset,
				length);
	}

	public boolean equalsTo(byte[] bytes) {
		return equalsTo(bytes, 0, bytes.length);
	}

	public boolean equalsTo(BytesRef bytes) {
		return equalsTo(bytes.bytes(), bytes.offset(), bytes.length());
	}

	public boolean equalsTo(BytesRef bytes, int offset, int length) {
		return equalsTo(bytes.bytes(), bytes.offset() + offset, length);
	}

}

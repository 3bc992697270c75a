/*
 * Writes tagged attributes: a 16-bit tag, then the value at the width each method uses.
 */
package com.belsanex.util;

public class ObjectWriter extends PacketWriter {

	public void writeAttrLong(int tag, long v) {
		writeI16(tag);
		writeI64(v);
	}
	
	public void writeAttrInt(int tag, int v) {
		writeI16(tag);
		writeI32(v);
	}
	
	public void writeAttrShort(int tag, int v) {
		writeI16(tag);
		writeI16(v);
	}
	
	public void writeAttrByte(int tag, int v) {
		writeI16(tag);
		writeI8(v);
	}
	
	/**
	 * A null string is written as length -1, which ObjectReader.readUTF8String reads back as null.
	 */
	public void writeAttr(int tag, String v) {
		writeI16(tag);
		if (v == null) {
			writeI32(-1);
		} else {
			writeUTF8WithLength(v, 4);
		}
	}
}

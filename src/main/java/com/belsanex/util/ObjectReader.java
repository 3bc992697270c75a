/*
 * Reads a string stored as a 32-bit length followed by its data. A negative length gives null;
 * otherwise the length is passed to readUTF8AsString.
 */
package com.belsanex.util;

public class ObjectReader extends PacketReader {
	public ObjectReader(byte []data) {
		super(data);
	}

	public String readUTF8String(){
		int slen=readI32();
		if(slen<0){
			return null;
		}
		return readUTF8AsString(-1, slen);
	}
}

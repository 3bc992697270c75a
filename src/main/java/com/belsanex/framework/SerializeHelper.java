/*
 * Turns a Serializable object into Java serialization bytes and back, writing null as a NullObject
 * marker so it round-trips as null.
 */
package com.belsanex.framework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializeHelper {

	public static final <T> byte[] toByteArray(T obj) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream ob = new ObjectOutputStream(baos);
			// null is written as a NullObject marker
			if (obj == null)
				ob.writeObject(new NullObject());
			else
				ob.writeObject(obj);
			ob.close();
			return baos.toByteArray();
		} catch (IOException e) {
			// Any IOException, such as NotSerializableException for an object that cannot be
			// serialized, yields null instead of throwing.
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromByteArray(byte[] data)
	{
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ob = new ObjectInputStream(bais);
			Object objR = ob.readObject();
			T obj = null;
			if (objR instanceof NullObject)
				obj = null;
			else
				obj = (T)objR;
			ob.close();
			return obj;
		} catch (IOException e) {
			// Read failures and unknown classes also yield null, so a caller cannot tell a failure
			// from a serialized null.
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

}

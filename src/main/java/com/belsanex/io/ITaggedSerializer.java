/*
 * Writes or reads one object's body without its type tag. clazz is the registered class, and
 * context handles nested values.
 */
package com.belsanex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ITaggedSerializer {
    void writeObject(TaggedSerialization context, OutputStream out, Object object, Class<?> clazz) throws IOException;
    Object readObject(TaggedSerialization context, InputStream in, Class<?> clazz) throws IOException;
}

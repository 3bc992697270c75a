/*
 * Encodes and decodes the type tag that comes before each tagged object. createTypeTagBytes may
 * return null, which makes every write go through writeType.
 */
package com.belsanex.io;

import java.io.IOException;

public interface ITypeTagSerializer {
    void writeType(TaggedSerialization context, TaggedOutputStream out, int tag, Class<?> clazz) throws IOException;
    byte[] createTypeTagBytes(int tag, Class<?> clazz);
    TaggedSerializationType readType(TaggedSerialization context, TaggedInputStream in) throws IOException;
}

/*
 * A DataInputStream that carries the TaggedSerialization context. Its readObject calls delegate to
 * that context, and it adds readers for the zigzag variable-length numbers that TaggedOutputStream
 * writes.
 */
package com.belsanex.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TaggedInputStream extends DataInputStream {

    protected TaggedSerialization context;

    public TaggedInputStream(InputStream in, TaggedSerialization context) {
        super(in);
        this.context = context;
    }

    public <T> T readObject(TaggedInputStream in, Class<T> clazz) throws IOException {
        return context.readObject(in, clazz);
    }

    public <T> T readObject(TaggedInputStream in) throws IOException {
        return context.readObject(in);
    }

    /**
     * Reads what TaggedOutputStream.writeShortV, writeIntV or writeLongV wrote.
     */
    public long readLongV() throws IOException {
        long u = 0;
        int shift = 0;
        int b;
        do {
            // Allows at most ten bytes, at shifts 0 to 63. An eleventh continuation byte is
            // rejected.
            if (shift > 63)
                throw new IOException("bad variable-length value");
            b = readUnsignedByte();
            u |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        // Undoes the zigzag step: u=2 gives 1, and u=1 gives 0 ^ -1 = -1.
        return (u >>> 1) ^ -(u & 1);
    }

    public int readIntV() throws IOException {
        // The cast keeps only the low 32 bits of the decoded value.
        return (int) readLongV();
    }

    public short readShortV() throws IOException {
        return (short) readLongV();
    }
}

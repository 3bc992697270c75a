package com.belsanex.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TaggedOutputStream extends DataOutputStream {

    protected TaggedSerialization context;

    public TaggedOutputStream(OutputStream out, TaggedSerialization context) {
        super(out);
        this.context = context;
    }

    /**
     * Writes no type tag, so the reader must pass the same class to readObject. The runtime class
     * is used, so null fails.
     */
    public <T> void writeObject(T object) throws IOException {
        context.writeObject(this, object);
    }

    /**
     * Pairs with readObject(in) without a class, which recovers the type from the tag.
     */
    public <T> void writeObjectWithTypeTag(T object) throws IOException  {
        context.writeObjectWithTypeTag(this, object);
    }

    /**
     * The V forms write a value in as few bytes as it needs: zigzag-encoded, so that small
     * negative values stay short, then 7 bits a byte, low bits first, the high bit set on all but
     * the last byte. For example 1 is written as 0x02, -1 as 0x01 and 300 as 0xD8 0x04.
     */
    public void writeShortV(short v) throws IOException {
        writeLongV(v);
    }

    public void writeIntV(int v) throws IOException {
        writeLongV(v);
    }

    public void writeLongV(long v) throws IOException {
        long u = (v << 1) ^ (v >> 63);
        while ((u & ~0x7fL) != 0) {
            write((int) ((u & 0x7f) | 0x80));
            u >>>= 7;
        }
        write((int) u);
    }
}

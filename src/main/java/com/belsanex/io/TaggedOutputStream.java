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

    public void writeShortV(short v) throws IOException {
        
    }

    public void writeIntV(int v) throws IOException {
        
    }

    public void writeLongV(long v) throws IOException {
        
    }
}

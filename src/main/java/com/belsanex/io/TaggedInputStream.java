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

    /**
     * Reads from the in argument; this stream supplies only the serialization context.
     */
    public <T> T readObject(TaggedInputStream in, Class<T> clazz) throws IOException {
        return context.readObject(in, clazz);
    }

    public <T> T readObject(TaggedInputStream in) throws IOException {
        return context.readObject(in);
    }
}

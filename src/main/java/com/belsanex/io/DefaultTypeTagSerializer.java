package com.belsanex.io;

import java.io.IOException;

/**
 * createTypeTagBytes yields null here, so every tagged write goes through writeType. The tag is
 * written as a variable-length int; tag 0, a class without a tag of its own, is followed by the
 * class name.
 */
public class DefaultTypeTagSerializer implements ITypeTagSerializer {

    @Override
    public void writeType(TaggedSerialization context, TaggedOutputStream out, int tag, Class<?> clazz) throws IOException {
        out.writeIntV(tag);
        if (tag == 0) {
            out.writeUTF(clazz.getName());
        }
    }

    /**
     * A non-zero tag must belong to a class already registered with this context.
     */
    @Override
    public TaggedSerializationType readType(TaggedSerialization context, TaggedInputStream in) throws IOException {
        int tag = in.readIntV();
        if (tag == 0) {
            String className = in.readUTF();
            try {
                return context.getSerializationType(Class.forName(className));
            } catch (Exception e) {
                throw new IOException("unknown class '" + className + "'", e);
            }
        }
        for (TaggedSerializationType type : context.serializers.values()) {
            if (type.typeTag == tag) {
                return type;
            }
        }
        throw new IOException("unknown type tag " + tag);
    }

    @Override
    public byte[] createTypeTagBytes(int tag, Class<?> clazz) {
        return null;
    }

}

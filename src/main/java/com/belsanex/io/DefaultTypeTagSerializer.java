package com.belsanex.io;

/**
 * createTypeTagBytes yields null here, so every tagged write goes through writeType.
 */
public class DefaultTypeTagSerializer implements ITypeTagSerializer {

    @Override
    public void writeType(TaggedSerialization context, TaggedOutputStream out, int tag, Class<?> clazz) {
    }

    @Override
    public TaggedSerializationType readType(TaggedSerialization context, TaggedInputStream in) {

        return null;
    }

    @Override
    public byte[] createTypeTagBytes(int tag, Class<?> clazz) {
        return null;
    }

}

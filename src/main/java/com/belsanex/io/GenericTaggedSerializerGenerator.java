package com.belsanex.io;

/**
 * Used when a class is registered without its own serializer.
 */
public class GenericTaggedSerializerGenerator implements ITaggedSerializerGenerator {

    @Override
    public ITaggedSerializer createSerializer(TaggedSerialization context, Class<?> clazz) {
        return null;
    }

}

/*
 * Builds the serializer for a class registered without one of its own.
 */
package com.belsanex.io;

public interface ITaggedSerializerGenerator {
    ITaggedSerializer createSerializer(TaggedSerialization context, Class<?> clazz);
}

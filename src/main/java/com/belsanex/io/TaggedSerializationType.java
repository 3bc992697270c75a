/*
 * One registered class: its tag, its pre-encoded tag bytes (which may be null) and its serializer.
 */
package com.belsanex.io;

public class TaggedSerializationType {
    public int typeTag;
    public byte[] typeTagBytes;
    public Class<?> objectClass;
    public ITaggedSerializer serializer;
}

/*
 * Central registry that maps each class to its type tag, pre-encoded tag bytes and serializer, and
 * routes all reads and writes through them. getSerializationType registers a class on its first
 * use, taking the tag and serializer from @TypeTag, or using tag 0 and the generic generator.
 * writeObject writes only the body, so the reader must pass the same class. writeObjectWithTypeTag
 * adds the tag, which lets readObject(in) find the type by itself. Set the tag serializer and
 * generator before the first registration, because register keeps what they return.
 */
package com.belsanex.io;

import com.belsanex.io.annotation.TypeTag;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaggedSerialization {

    /**
     * A ConcurrentHashMap keeps lookups free of locking. It rejects null keys, so a null class
     * throws NullPointerException.
     */
    protected Map<Class<?>, TaggedSerializationType> serializers;

    protected ITypeTagSerializer typeTagSerializer;
    protected ITaggedSerializerGenerator genericSerializerGenerator;

    public TaggedSerialization() {
        serializers = new ConcurrentHashMap<Class<?>, TaggedSerializationType>();
        typeTagSerializer = new DefaultTypeTagSerializer();
        genericSerializerGenerator = new GenericTaggedSerializerGenerator();
    }

    public void setTypeTagSerializer(ITypeTagSerializer serializer) {
        this.typeTagSerializer = serializer;
    }

    public void setGenericSerializerGenerator(ITaggedSerializerGenerator gen) {
        this.genericSerializerGenerator = gen;
    }
   
    public TaggedSerializationType register(Class<?> clazz, int typeTag, ITaggedSerializer serializer)
            throws TypeRegisterionException {
        TaggedSerializationType info = new TaggedSerializationType();

        info.typeTag = typeTag;
        info.objectClass = clazz;
        info.typeTagBytes = typeTagSerializer.createTypeTagBytes(typeTag, clazz);

        // The entry becomes visible before its serializer is set. getSerializationType treats a
        // null serializer as not ready and checks again under the lock.
        serializers.put(clazz, info);

        if (serializer == null) {
            serializer = genericSerializerGenerator.createSerializer(this, clazz);
        }
        info.serializer = serializer;

        return info;
    }

    public TaggedSerializationType register(Class<?> clazz) throws TypeRegisterionException {

        TypeTag typeTag = clazz.getAnnotation(TypeTag.class);

        ITaggedSerializer serializer = null;
        // A class without @TypeTag gets tag 0.
        int tagId = 0;
        if (typeTag != null) {
            tagId = typeTag.tag();

            Class<? extends ITaggedSerializer> serializerClass = typeTag.serializer();
            // ITaggedSerializer.class stands for "no serializer of its own", which leaves
            // serializer null so the generic one is built.
            if (!serializerClass.equals(ITaggedSerializer.class)) {
                try {
                    // Needs an accessible no-argument constructor. Any failure is wrapped in
                    // TypeRegisterionException.
                    serializer = serializerClass.newInstance();
                } catch (Exception e) {
                    throw new TypeRegisterionException(e);
                }
            }
        }

        return register(clazz, tagId, serializer);
    }

    public <T> TaggedSerializationType getSerializationType(Class<? extends T> clazz) throws TypeRegisterionException {
        TaggedSerializationType type = serializers.get(clazz);
        if (type == null || type.serializer == null) {
            // Registration runs under this lock, so another thread waits until the serializer is set.
            // The registering thread itself may still see its own unfinished entry.
            synchronized (this) {
                type = serializers.get(clazz);
                // Checks again under the lock so that two threads do not both register the same
                // class.
                if (type == null) {
                    type = register(clazz);
                }
            }
        }
        return type;
    }

    public <T> T readObject(TaggedInputStream in, Class<? extends T> clazz) throws IOException {

        TaggedSerializationType type;
        try {
            type = getSerializationType(clazz);
        } catch (TypeRegisterionException e) {
            throw new IOException(e);
        }

        // The cast is unchecked, so a wrong class shows up only as a ClassCastException where the
        // caller assigns the result.
        return (T) type.serializer.readObject(this, in, type.objectClass);
    }

    public <T> T readObject(TaggedInputStream in) throws IOException {
        TaggedSerializationType type = typeTagSerializer.readType(this, in);
        return (T) type.serializer.readObject(this, in, type.objectClass);
    }

    public <T> void writeObjectWithTypeTag(TaggedOutputStream out, T object, Class<? extends T> clazz) throws IOException {
        TaggedSerializationType type;
        try {
            type = getSerializationType(clazz);
        } catch (TypeRegisterionException e) {
            throw new IOException(e);
        }

        // Pre-encoded bytes are used when present. DefaultTypeTagSerializer supplies none, so
        // writeType runs instead.
        if (type.typeTagBytes != null) {
            out.write(type.typeTagBytes);
        } else {
            typeTagSerializer.writeType(this, out, type.typeTag, clazz);
        }

        type.serializer.writeObject(this, out, object, clazz);
    }

    public <T> void writeObjectWithTypeTag(TaggedOutputStream out, T object) throws IOException {
        // Uses the runtime class, so a subclass is registered and tagged as itself. A null object
        // throws NullPointerException.
        writeObjectWithTypeTag(out, object, (Class<? extends T>) object.getClass());
    }

    public <T> void writeObject(TaggedOutputStream out, T object, Class<? extends T> clazz) throws IOException {

        TaggedSerializationType type;
        try {
            type = getSerializationType(clazz);
        } catch (TypeRegisterionException e) {
            throw new IOException(e);
        }
        // No tag is written, so the stream can only be read back with readObject and the same
        // class.
        type.serializer.writeObject(this, out, object, clazz);
    }

    public <T> void writeObject(TaggedOutputStream out, T object) throws IOException {
        writeObject(out, object, (Class<? extends T>) object.getClass());
    }
}

/*
 * createSerializer scans the fields once per class, and the serializer it returns keeps that tag
 * map for all later writes and reads. writeValue and readValue are matching pairs chosen by the
 * declared field type. Both hand any other type back to the context, so nested objects carry their
 * own type tag and serializer.
 */
package com.belsanex.io;

import com.belsanex.io.annotation.FieldTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Used when a class is registered without its own serializer. The object's @FieldTag fields, its
 * superclasses' included, are written in tag order as the field tag followed by the value, null
 * fields left out, and a 0 tag ends the object. Numbers, booleans, characters, strings and byte
 * arrays are written in place; any other value as a tagged object of its own.
 */
public class GenericTaggedSerializerGenerator implements ITaggedSerializerGenerator {

    @Override
    public ITaggedSerializer createSerializer(TaggedSerialization context, Class<?> clazz) {
        // The TreeMap keeps tags in ascending order. Superclasses are scanned after the class
        // itself, so a superclass field replaces a subclass field that uses the same tag.
        final Map<Integer, Field> fields = new TreeMap<Integer, Field>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                FieldTag tag = f.getAnnotation(FieldTag.class);
                if (tag != null) {
                    // Makes private fields readable and writable through reflection.
                    f.setAccessible(true);
                    fields.put(tag.tag(), f);
                }
            }
        }

        return new ITaggedSerializer() {
            @Override
            public void writeObject(TaggedSerialization context, OutputStream _out, Object object, Class<?> clazz) throws IOException {
                // The stream must be a TaggedOutputStream; any other stream fails with
                // ClassCastException.
                TaggedOutputStream out = (TaggedOutputStream) _out;
                try {
                    for (Map.Entry<Integer, Field> e : fields.entrySet()) {
                        Object value = e.getValue().get(object);
                        // A null field is not written at all. On read it keeps whatever value the
                        // no-argument constructor gave it.
                        if (value != null) {
                            out.writeIntV(e.getKey());
                            writeValue(context, out, e.getValue().getType(), value);
                        }
                    }
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
                out.writeIntV(0);
            }

            @Override
            public Object readObject(TaggedSerialization context, InputStream _in, Class<?> clazz) throws IOException {
                TaggedInputStream in = (TaggedInputStream) _in;
                try {
                    // The class needs a no-argument constructor, which may have any visibility. A
                    // missing constructor surfaces as an IOException that wraps
                    // NoSuchMethodException.
                    Constructor<?> ctor = clazz.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    Object object = ctor.newInstance();
                    // Reads tag/value pairs until the 0 terminator. The values arrive in the order
                    // they were written, which is ascending tag order.
                    for (int tag = in.readIntV(); tag != 0; tag = in.readIntV()) {
                        Field f = fields.get(tag);
                        if (f == null) {
                            // An unknown tag cannot be skipped, because the length of its value is
                            // not known, so reading stops here.
                            throw new IOException("unknown field tag " + tag + " in " + clazz.getName());
                        }
                        f.set(object, readValue(context, in, f.getType()));
                    }
                    return object;
                } catch (ReflectiveOperationException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    /**
     * type is the declared field type, not the runtime class. A field declared Object that holds
     * an Integer therefore takes the tagged-object path. A primitive field arrives boxed from
     * Field.get, so the wrapper casts hold. For example, an int field holding 300 is written as
     * 0xD8 0x04.
     */
    static void writeValue(TaggedSerialization context, TaggedOutputStream out, Class<?> type, Object value) throws IOException {
        if (type == boolean.class || type == Boolean.class) {
            out.writeBoolean((Boolean) value);
        } else if (type == byte.class || type == Byte.class) {
            out.writeByte((Byte) value);
        } else if (type == short.class || type == Short.class) {
            out.writeShortV((Short) value);
        } else if (type == char.class || type == Character.class) {
            out.writeChar((Character) value);
        } else if (type == int.class || type == Integer.class) {
            out.writeIntV((Integer) value);
        } else if (type == long.class || type == Long.class) {
            out.writeLongV((Long) value);
        } else if (type == float.class || type == Float.class) {
            out.writeFloat((Float) value);
        } else if (type == double.class || type == Double.class) {
            out.writeDouble((Double) value);
        } else if (type == String.class) {
            // Written as a variable-length byte count followed by the UTF-8 bytes, not with
            // writeUTF. "é" becomes 0x04 (for length 2) followed by two bytes.
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeIntV(bytes.length);
            out.write(bytes);
        } else if (type == byte[].class) {
            out.writeIntV(((byte[]) value).length);
            out.write((byte[]) value);
        } else {
            // The type tag goes first so that readValue can find the class from the stream alone.
            context.writeObjectWithTypeTag(out, value);
        }
    }

    /**
     * Must mirror writeValue branch for branch. Any difference shifts every later byte of the
     * stream.
     */
    static Object readValue(TaggedSerialization context, TaggedInputStream in, Class<?> type) throws IOException {
        if (type == boolean.class || type == Boolean.class) {
            return in.readBoolean();
        } else if (type == byte.class || type == Byte.class) {
            return in.readByte();
        } else if (type == short.class || type == Short.class) {
            return in.readShortV();
        } else if (type == char.class || type == Character.class) {
            return in.readChar();
        } else if (type == int.class || type == Integer.class) {
            return in.readIntV();
        } else if (type == long.class || type == Long.class) {
            return in.readLongV();
        } else if (type == float.class || type == Float.class) {
            return in.readFloat();
        } else if (type == double.class || type == Double.class) {
            return in.readDouble();
        } else if (type == String.class || type == byte[].class) {
            byte[] bytes = new byte[in.readIntV()];
            // readFully throws EOFException if the stream ends before the counted bytes arrive.
            in.readFully(bytes);
            return type == String.class ? new String(bytes, StandardCharsets.UTF_8) : bytes;
        } else {
            // Reads the type tag first, then the object body.
            return context.readObject(in);
        }
    }

}

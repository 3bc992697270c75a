/*
 * Converts Java arrays to and from org.json JSONArray values. bindType must run before any reading
 * or writing: it stores the array's component class in objectClass, not the array class itself,
 * and looks up an element serializer for components that are neither primitives nor wrappers.
 * Writing walks the array by index and passes each element through
 * JSONGenericObjectSerializer.toJSONObject. Reading allocates an array of the JSON length and
 * fills each slot, either with the raw JSON value or through the element serializer.
 */
package com.belsanex.framework.json;

import com.belsanex.AssertionFailedException;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 负责JSON与数组类型的转换。
 * 
 * 
 */
public class JSONArrayObjectSerializer extends JSONObjectSerializer {

    /**
     * 数组元素的Adapter
     */
    private JSONObjectSerializer elementSerializer;

    /**
     * 是否是动态的JSONObject
     */
    private boolean isDynamic;

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void bindType(Type type) {
        // type 使用基本类型或已经支持的类型.
        if (type instanceof GenericArrayType) {
            // Reduces a generic component to a raw class, so for T[] where T extends Number the
            // component becomes Number.
            Class<?> type2 = rawClass(((GenericArrayType) type).getGenericComponentType());
            if (JSONHelper.isPrimaryObjectType(type2) || JSONHelper.isPrimaryType(type2)) {
                this.objectClass = (Class) type2;
            } else {
                this.objectClass = (Class) type2;
                this.elementSerializer = JSONHelper.getSerializer(type2);
            }
        } else if (type instanceof Class) {
            Class<?> class_temp = (Class<?>) type;
            if (class_temp.isArray()) {
                // For int[] this stores int.class, which readJSONObject later passes to
                // Array.newInstance.
                this.objectClass = class_temp.getComponentType();
                if (JSONHelper.isPrimaryObjectType(this.objectClass) || JSONHelper.isPrimaryType(this.objectClass)) {
                } else {
                    this.elementSerializer = JSONHelper.getSerializer(this.objectClass);
                    if (this.elementSerializer == null) {
                        // No serializer exists for this component, so reading such an array always
                        // throws, while writing looks up a serializer from each element's runtime
                        // class.
                        this.isDynamic = true;
                    }
                }
            } else {
                throw new AssertionFailedException("must be an Array type");
            }
        } else {
            throw new AssertionFailedException("must be an Array type");
        }
    }

    /**
     * Recurses until it reaches a plain Class; any other Type kind fails with the same array
     * assertion.
     */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        } else if (type instanceof GenericArrayType) {
            // A zero-length array is created only to obtain its class, so a List<String>[]
            // component yields List[].class.
            return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        } else if (type instanceof TypeVariable) {
            // Only the first bound is used, so an unbounded T resolves to Object.
            return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        throw new AssertionFailedException("must be an Array type");
    }

    @Override
    public Object writeJSONObject(Object value) throws Exception {
        JSONArray jsonArray = new JSONArray();
        writeJSONObject(value, jsonArray);
        return jsonArray;
    }

    @Override
    public Object readJSONObject(Object value) throws Exception {
        JSONArray array = (JSONArray) value;
        // The array length comes from the JSON, so a JSONArray with three items gives a new array
        // of three components.
        Object object = Array.newInstance(this.objectClass, array.length());
        this.readJSONObject(object, value);
        return object;
    }

    @Override
    public void readJSONObject(Object object, Object value) throws Exception {
        JSONArray jsonArray = (JSONArray) value;
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            if (this.elementSerializer == null) {
                if (this.isDynamic) {
                    throw new AssertionFailedException("failed to serialize JSON '" + jsonArray.get(i) + "' to object: no serializer");
                } else {
                    // JSON null becomes Java null; any other value is stored unchanged, so its
                    // org.json type must fit the component type or Array.set throws
                    // IllegalArgumentException.
                    Array.set(object, i, JSONObject.NULL.equals(jsonArray.get(i)) ? null : jsonArray.get(i));
                }
            } else {
                Array.set(object, i, this.elementSerializer.readJSONObject(jsonArray.get(i)));

            }
        }
    }

    @Override
    public void writeJSONObject(Object value, Object jsonStructure) throws Exception {
        int length = Array.getLength(value);
        JSONArray jsonArray = (JSONArray) jsonStructure;
        for (int i = 0; i < length; i++) {
            Object object = Array.get(value, i);
            // omitNull is false here, so a null element becomes JSONObject.NULL and keeps its
            // index in the output.
            Object jsonObject = JSONGenericObjectSerializer.toJSONObject(this.elementSerializer, this.isDynamic, object, false);
            jsonArray.put(i, jsonObject);
        }
    }

}

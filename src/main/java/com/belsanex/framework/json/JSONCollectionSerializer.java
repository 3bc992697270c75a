/*
 * Converts Collection values, including List and Set, to and from org.json JSONArray values.
 * bindType resolves a concrete class for the target collection, choosing ArrayList for Collection
 * and List, HashSet for Set, or the declared class when it is concrete. It also picks an element
 * serializer from the first type argument. Writing sends each element through
 * JSONGenericObjectSerializer.toJSONObject in iteration order; reading appends each JSON item to a
 * collection supplied by the caller.
 */
package com.belsanex.framework.json;

import com.belsanex.AssertionFailedException;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * <b>Description: <b><br>
 * 支持{@link List}和{@link Set}与JSONArray的转换<br>
 *
 */
public class JSONCollectionSerializer extends JSONObjectSerializer {

    /**
     * Set only when the declared element type is neither primitive nor a wrapper and a serializer
     * is found for it.
     */
    private JSONObjectSerializer elementSerializer;

    /**
     * True when the element type needs a serializer and none was found; reading then throws at the
     * first element.
     */
    private boolean isDynamic;

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void bindType(Type type) {
        // type 使用基本类型或已经支持的类型.

        Class<?> type2;
        if (type instanceof ParameterizedType) {
            // Only the raw class is checked here, so ArrayList<String> is tested as ArrayList.
            type2 = (Class<?>) ((ParameterizedType) type).getRawType();
            if (!Collection.class.isAssignableFrom(type2)) {
                throw new AssertionFailedException("must be inherited from '" + Collection.class.getName() + "'");
            } else {
                // Only the first type argument is read, which is the element type for Collection
                // subtypes.
                Type elementType = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (!JSONHelper.isPrimaryObjectType(elementType) && !JSONHelper.isPrimaryType(elementType)) {
                    this.elementSerializer = JSONHelper.getSerializer(elementType);
                    if (this.elementSerializer == null) {
                        this.isDynamic = true;
                    }
                }
            }
        } else {
            // A raw class with no type arguments leaves elementSerializer null and isDynamic
            // false, so elements are copied without conversion.
            type2 = (Class<?>) type;
        }
        // Interface types cannot be instantiated, so objectClass holds a concrete class to create.
        if (type2.equals(Collection.class)) {
            this.objectClass = ArrayList.class;
        } else if (type2.equals(List.class)) {
            this.objectClass = ArrayList.class;
        } else if (type2.equals(Set.class)) {
            this.objectClass = HashSet.class;
        } else {
            // Any other interface or abstract class has no known default implementation and is
            // rejected while binding.
            if (type2.isInterface() || Modifier.isAbstract(type2.getModifiers())) {
                throw new AssertionFailedException("cannot find a suitable class for '" + type2 + "'");
            }
            this.objectClass = type2;
        }
    }

    @Override
    public Object writeJSONObject(Object value) throws Exception {
        JSONArray jsonArray = new JSONArray();
        this.writeJSONObject(value, jsonArray);
        return jsonArray;
    }

    @Override
    public void readJSONObject(Object value, Object jsonStructure) throws Exception {
        @SuppressWarnings("unchecked")
        Collection<Object> collection = (Collection<Object>) value;
        JSONArray jsonArray = (JSONArray) jsonStructure;
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            if (this.elementSerializer == null) {
                if (this.isDynamic) {
                    throw new AssertionFailedException("failed to serialize JSON '" + jsonArray.get(i) + "' to object: no serializer");
                } else {
                    collection.add(jsonArray.get(i));
                }
            } else {
                collection.add(this.elementSerializer.readJSONObject(jsonArray.get(i)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void writeJSONObject(Object value, Object jsonStructure) throws Exception {
        // A null collection leaves the given JSONArray unchanged instead of failing.
        if (value == null) {
            return;
        }
        Collection<Object> collection = (Collection<Object>) value;
        int index = 0;
        JSONArray jsonArray = (JSONArray) jsonStructure;
        for (Object object : collection) {
            // omitNull is true here, so a null element reaches put as null and is not turned into
            // JSONObject.NULL.
            Object jsonObject = JSONGenericObjectSerializer.toJSONObject(this.elementSerializer, this.isDynamic, object, true);
            jsonArray.put(index, jsonObject);
            index++;
        }
    }
}

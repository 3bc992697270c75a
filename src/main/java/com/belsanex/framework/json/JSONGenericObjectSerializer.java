/*
 * Maps an ordinary Java class to a JSONObject by reflection, using generated getter and setter
 * proxies for its fields and for its get/set methods. bindType runs once per class: it reads the
 * class-level and member-level JSON annotations to decide which members take part and under which
 * key, picks a serializer for each non-primitive member, and records validators and Required
 * markers. Reading and writing first delegate to the superclass serializer on the same object and
 * JSON structure, then handle the members declared in this class. The static toJSONObject is the
 * shared step that arrays, collections and this class use to turn one value into JSON.
 */
package com.belsanex.framework.json;

import com.belsanex.AssertionFailedException;
import com.belsanex.framework.IInvokeGetterProxy;
import com.belsanex.framework.IInvokeSetterProxy;
import com.belsanex.framework.ProxyClassGenerator;
import com.belsanex.framework.am.annotation.Required;
import com.belsanex.framework.am.validator.IDataValidator;
import com.belsanex.framework.am.validator.ValidationFailedException;
import com.belsanex.framework.json.annotation.JSON;
import com.belsanex.framework.json.annotation.JSONSerializer;
import com.belsanex.util.StringHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 使用{@link Method}和{@link Field}的反射机制实现与JSON格式的转换. 支持用户定义使用{@link JSON}，{@link JSONSerializer}和{@link Required}
 * 
 * 
 */
public class JSONGenericObjectSerializer extends JSONObjectSerializer {
    // 用户配置
    private static class JSONGenericAccess {
        /**
         * For a field, both proxies come from the field; for a get/set pair, the two methods fill
         * the same entry under one property name.
         */
        public IInvokeGetterProxy getter;

        public IInvokeSetterProxy setter;

        /**
         * Set when the member type needs a serializer but none was found, so writing looks one up
         * from the runtime class and reading throws.
         */
        public boolean isDynamic;

        public boolean isRequired;

        /**
         * Per-member flag that writeJSONObject ORs with the class flag, so a null is omitted when
         * either flag is true.
         */
        public boolean omitNull = true;

        public JSONObjectSerializer serializer;

        /**
         * Stays null when no annotation maps to a validator, which makes checkValid return at
         * once.
         */
        public IDataValidator[] validators;

    }

    // 父类的序列化方法
    private JSONObjectSerializer superSerializer;

    // 空对象生成相关
    private boolean omitNull = true;

    // 基本信息
    private Map<String, JSONGenericAccess> nameToFieldMap = new HashMap<String, JSONGenericAccess>();

    /**
     * Keyed by the derived property name, so getUserName and setUserName share the entry under
     * userName.
     */
    private Map<String, JSONGenericAccess> nameToMethodMap = new HashMap<String, JSONGenericAccess>();

    /**
     * Copies of the map entries made after binding, iterated by writeJSONObject; their order
     * follows HashMap iteration, not declaration order.
     */
    private ArrayList<Map.Entry<String, JSONGenericAccess>> nameToFieldMapList = new ArrayList<Map.Entry<String, JSONGenericAccess>>();

    private ArrayList<Map.Entry<String, JSONGenericAccess>> nameToMethodMapList = new ArrayList<Map.Entry<String, JSONGenericAccess>>();

    /**
     * Counts every Required-annotated field or setter bound here; readJSONObject compares it with
     * the required keys actually present.
     */
    private int requiredCount;

    /**
     * 将annotation转换为IDataValidator
     */
    private IDataValidator[] createDataValidator(AccessibleObject accObj) {
        // Each annotation on the member is offered to JSONHelper.createDataValidator, and only
        // non-null results are kept.
        ArrayList<IDataValidator> list = new ArrayList<IDataValidator>();
        Annotation[] annotations = accObj.getAnnotations();
        for (Annotation anno : annotations) {
            IDataValidator v = JSONHelper.createDataValidator(anno);
            if (v != null) {
                list.add(v);
            }
        }
        if (list.size() > 0) {
            return list.toArray(new IDataValidator[0]);
        } else {
            return null;
        }
    }

    private void bindDataValidators(JSONGenericAccess ioo, AccessibleObject accObj) {
        // Only annotations on fields and setters reach this method, so a Required marker on a
        // getter is not counted.
        if (accObj.isAnnotationPresent(Required.class)) {
            this.requiredCount++;
            ioo.isRequired = true;
        }
        ioo.validators = createDataValidator(accObj);
    }

    @Override
    public boolean isDynamic(Object value) {
        // An exact class check, so an instance of a subclass counts as dynamic and toJSONObject
        // then tries the subclass's own serializer.
        if (value.getClass() == this.objectClass) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void bindType(Type type) {
        Class<?> clazz = (Class<?>) type;
        Class<?> superClass = clazz.getSuperclass();
        // The superclass is bound separately, so inherited fields are handled by that serializer
        // and not scanned here.
        this.superSerializer = JSONHelper.getSerializer(superClass);
        this.objectClass = clazz;
        Field[] fs = clazz.getDeclaredFields();
        JSON anno = clazz.getAnnotation(JSON.class);

        boolean autoPublicField = false;
        boolean autoPublicProperty = false;
        if (anno != null) {
            // The annotation value is split on commas, so "public-field,public-property" turns on
            // both automatic modes just as "public" does.
            String[] autoIf = anno.value().split(",");
            this.omitNull = anno.omitNull();
            if (StringHelper.containes(autoIf, "public")) {
                autoPublicField = true;
                autoPublicProperty = true;
            } else {
                autoPublicField = StringHelper.containes(autoIf, "public-field");
                autoPublicProperty = StringHelper.containes(autoIf, "public-property");
            }
        } else {
            // Without a class annotation every public non-transient field and every public method
            // is considered.
            autoPublicField = true;
            autoPublicProperty = true;
        }

        for (Field f : fs) {
            // 静态字段不序列化
            int modifier = f.getModifiers();
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            JSON jsonAnno = f.getAnnotation(JSON.class);
            // A field carrying its own JSON annotation is kept whatever its visibility or the
            // class settings.
            if (jsonAnno == null) {
                if (autoPublicField) {
                    if (!Modifier.isTransient(modifier) && Modifier.isPublic(modifier)) {
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
            String name = null;
            boolean _omitNull = true;
            if (jsonAnno != null) {
                name = jsonAnno.value();
                _omitNull = jsonAnno.omitNull();
            }
            // An empty annotation value falls back to the Java field name.
            if (name == null || name.isEmpty()) {
                name = f.getName();
            }
            JSONGenericAccess ioo = new JSONGenericAccess();
            ioo.omitNull = _omitNull;
            bindDataValidators(ioo, f);
            try {
                ioo.getter = ProxyClassGenerator.generateGetter(f);
                ioo.setter = ProxyClassGenerator.generateSetter(f);
            } catch (Exception e) {
                throw new AssertionFailedException("failed to generate proxy class for '" + f.getName() + "' in class '" + clazz.getName() + "'", e);
            }

            Type fieldType = f.getGenericType();
            // Primitives and wrappers need no serializer, because their values pass straight
            // through toJSONObject.
            if (JSONHelper.isPrimaryObjectType(fieldType) || JSONHelper.isPrimaryType(fieldType)) {
                ioo.serializer = null;
            } else {
                JSONSerializer serial = f.getAnnotation(JSONSerializer.class);
                if (serial != null) {
                    try {
                        // An explicit JSONSerializer annotation wins over the lookup and needs a
                        // public no-argument constructor for newInstance.
                        ioo.serializer = (JSONObjectSerializer) serial.value().newInstance();
                    } catch (Exception e) {
                        throw new AssertionFailedException("failed to initialize '" + serial.value().getName() + "'", e);
                    }
                } else {
                    ioo.serializer = JSONHelper.getSerializer(fieldType);
                }

                if (ioo.serializer == null) {
                    ioo.isDynamic = true;
                }
            }
            // A later field with the same JSON name replaces the earlier entry.
            this.nameToFieldMap.put(name, ioo);
        }
        for (Entry<String, JSONGenericAccess> ioo : this.nameToFieldMap.entrySet()) {
            this.nameToFieldMapList.add(ioo);
        }
        Method[] ms = clazz.getDeclaredMethods();
        for (Method m : ms) {
            int modifier = m.getModifiers();
            if (Modifier.isStatic(modifier)) {
                continue;
            }
            JSON jsonAnno = m.getAnnotation(JSON.class);
            String methodName = m.getName();
            if (jsonAnno == null) {
                if (autoPublicProperty) {
                    if (!Modifier.isTransient(modifier) && Modifier.isPublic(modifier)) {
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            } else {
                // An annotated method must have a name longer than three characters, because the
                // property name is cut after the first three.
                if (methodName.length() <= "set".length()) {
                    throw new AssertionFailedException("bad getter/setter for JSON property");
                }
            }
            boolean _omitNull = true;
            String name = null;
            if (jsonAnno != null) {
                name = jsonAnno.value();
                _omitNull = jsonAnno.omitNull();
            }
            if (name == null || name.isEmpty()) {
                if (methodName.length() <= "set".length()) {
                    continue;
                }
                if (methodName.startsWith("get") || methodName.startsWith("set")) {
                    // Drops the three-letter prefix and lowercases the next character, so
                    // getUserName gives userName and getX gives x.
                    name = Character.toLowerCase(methodName.charAt("set".length())) + (methodName.length() > "set".length() + 1 ? methodName.substring("set".length() + 1) : "");
                } else {
                    continue;
                }
            }

            // Reusing an existing entry lets the getter and setter of one property fill the same
            // object, whichever is visited first.
            JSONGenericAccess ioo = this.nameToMethodMap.get(name);
            if (ioo == null) {
                ioo = new JSONGenericAccess();
            }
            // The value from the later-visited method of the pair replaces the earlier one.
            ioo.omitNull = _omitNull;
            Type objType;
            if (methodName.startsWith("get") && m.getParameterTypes().length == 0) {
                try {
                    ioo.getter = ProxyClassGenerator.generateGetter(m);
                } catch (Exception e) {
                    throw new AssertionFailedException("failed to generate getter proxy class for '" + methodName + "' in class '" + clazz.getName() + "'", e);
                }
                objType = m.getGenericReturnType();
            } else if (methodName.startsWith("set") && m.getParameterTypes().length == 1) {
                try {
                    ioo.setter = ProxyClassGenerator.generateSetter(m);
                } catch (Exception e) {
                    throw new AssertionFailedException("failed to generate setter proxy class for '" + methodName + "' in class '" + clazz.getName() + "'", e);
                }
                objType = m.getGenericParameterTypes()[0];

                // Validators and Required markers are bound from the setter only, because they
                // apply when JSON is read into the object.
                bindDataValidators(ioo, m);
            } else {
                // Public methods that are not accessors, such as toString, are skipped in
                // automatic mode, but an explicit property list rejects them.
                if (autoPublicProperty) {
                    continue;
                } else {
                    throw new AssertionFailedException("bad getter/setter for JSON property");
                }
            }
            if (JSONHelper.isPrimaryObjectType(objType) || JSONHelper.isPrimaryType(objType)) {
                ioo.serializer = null;
            } else {

                JSONSerializer accSerial = m.getAnnotation(JSONSerializer.class);
                if (accSerial != null) {
                    try {
                        ioo.serializer = (JSONObjectSerializer) accSerial.value().newInstance();
                    } catch (Exception e) {
                        throw new AssertionFailedException("failed to initialize '" + accSerial.value().getName() + "'", e);
                    }
                } else {
                    ioo.serializer = JSONHelper.getSerializer(objType);
                }
                if (ioo.serializer == null) {
                    ioo.isDynamic = true;
                }
            }
            this.nameToMethodMap.put(name, ioo);
        }
        for (Entry<String, JSONGenericAccess> ioo : this.nameToMethodMap.entrySet()) {
            this.nameToMethodMapList.add(ioo);
        }
    }

    /**
     * 检查对象的合法性
     */
    private void checkValid(JSONGenericAccess ioo, Object value) throws Exception {
        // Each validator runs in turn on the converted value, and the first one that throws stops
        // the read.
        if (ioo.validators != null) {
            for (int i = 0; i < ioo.validators.length; i++) {
                ioo.validators[i].validate(value);
            }
        } else {
            return;
        }
    }

    @Override
    public void readJSONObject(Object object, Object value) throws Exception {
        // The superclass serializer reads the same JSONObject into the same instance before the
        // members declared here are set.
        if (this.superSerializer != null) {
            this.superSerializer.readJSONObject(object, value);
        }
        JSONObject jsonObject = (JSONObject) value;
        int requiredTemp = 0;
        // JSONObject.getNames returns null for an empty object, so no member is set and only the
        // Required check below applies.
        String[] names = JSONObject.getNames(jsonObject);
        if (names != null) {
            for (String name : names) {
                JSONGenericAccess ioof = this.nameToFieldMap.get(name);
                // A key matching both a field and a property is written through the field, because
                // the method map is consulted only when no field matches.
                if (ioof != null) {
                    if (ioof.isRequired) {
                        requiredTemp++;
                    }
                    // isDynamic is set only when no serializer was found, so this condition is
                    // true exactly for dynamic members.
                    if (ioof.isDynamic && ioof.serializer == null) {
                        throw new AssertionFailedException("failed to serialize JSON '" + jsonObject.get(name) + "' to object: no serializer");
                    }
                    Object obj;
                    if (ioof.serializer == null) {
                        obj = jsonObject.get(name);
                        // JSON null is turned into Java null before validation and before the
                        // setter receives it.
                        if (obj == JSONObject.NULL) {
                            obj = null;
                        }
                    } else {
                        obj = ioof.serializer.readJSONObject(jsonObject.get(name));
                    }
                    // 验证输入的数据是否正确
                    checkValid(ioof, obj);
                    // 输出到对象的field里面
                    ioof.setter.invoke(object, obj);
                } else {
                    JSONGenericAccess ioom = this.nameToMethodMap.get(name);
                    // Keys without a matching property, or with a getter only, are ignored instead
                    // of causing an error.
                    if (ioom == null || ioom.setter == null) {
                        continue;
                    }
                    if (ioom.isRequired) {
                        requiredTemp++;
                    }

                    if (ioom.isDynamic && ioom.serializer == null) {
                        throw new AssertionFailedException("failed to serialize JSON '" + jsonObject.get(name) + "' to object: no serializer");
                    }
                    Object obj;
                    if (ioom.serializer == null) {
                        obj = jsonObject.get(name);
                        if (obj == JSONObject.NULL) {
                            obj = null;
                        }
                    } else {
                        obj = ioom.serializer.readJSONObject(jsonObject.get(name));
                    }
                    // 验证输入的数据是否正确
                    checkValid(ioom, obj);

                    // 通过setter写入对象
                    ioom.setter.invoke(object, obj);
                }
            }
        }
        // With two Required members and a JSON object holding only one of them, requiredTemp is 1
        // against 2 and validation fails after the other members have been set.
        if (requiredTemp < this.requiredCount) {
            throw new ValidationFailedException();
        }

    }

    public static Object toJSONObject(JSONObjectSerializer serializer, boolean isDynamic, Object value, boolean omitNull) throws Exception {

        // With omitNull true a null value gives Java null, so a later put into a JSONObject drops
        // the key instead of writing JSONObject.NULL.
        if (value == null || value == JSONObject.NULL) {
            if (omitNull) {
                return null;
            } else {
                return JSONObject.NULL;
            }
        }
        if (serializer == null) {
            // 基本类型如果不是动态的，直接返回（已经支持转换成json）
            if (isDynamic) {
                // Wrappers, strings and values that are already JSONObject or JSONArray are
                // returned as they are, even for a dynamic member.
                if (JSONHelper.isPrimaryObjectType(value.getClass()) || value instanceof JSONObject || value instanceof JSONArray) {
                } else {
                    // The serializer is looked up from the value's runtime class, since the
                    // declared type had none.
                    JSONObjectSerializer tempSerializer = JSONHelper.getSerializer(value.getClass());
                    if (tempSerializer == null) {
                        // 动态序列化是无法进行的
                        throw new AssertionFailedException("failed to serialize type '" + value.getClass().getName() + "' to JSON");
                    }
                    return tempSerializer.writeJSONObject(value);
                }
            }
            return value;
        } else {
            // 实际类型与声明类型不同时，优先使用实际类型的序列化器
            if (serializer.isDynamic(value)) {
                // When the runtime class has no serializer of its own, the serializer bound to the
                // declared type is used instead.
                JSONObjectSerializer tempSerializer = JSONHelper.getSerializer(value.getClass());
                if (tempSerializer != null) {
                    return tempSerializer.writeJSONObject(value);
                }
            }
            return serializer.writeJSONObject(value);
        }
    }

    @Override
    public void writeJSONObject(Object object, Object value) throws Exception {
        // The superclass serializer writes inherited members into the same JSONObject first, so a
        // key with the same name here overwrites its value.
        if (this.superSerializer != null) {
            this.superSerializer.writeJSONObject(object, value);
        }
        JSONObject jsonObject = (JSONObject) value;
        for (Entry<String, JSONGenericAccess> fe : this.nameToFieldMapList) {
            String name = fe.getKey();
            JSONGenericAccess ioo = fe.getValue();
            Object obj = ioo.getter.invoke(object);
            // Nulls are kept as JSONObject.NULL only when both the class-level and the
            // member-level omitNull are false.
            obj = toJSONObject(ioo.serializer, ioo.isDynamic, obj, this.omitNull || ioo.omitNull);
            jsonObject.put(name, obj);
        }
        for (Entry<String, JSONGenericAccess> fe : this.nameToMethodMapList) {
            String name = fe.getKey();
            JSONGenericAccess ioo = fe.getValue();
            // A property reached only through a setter can be read from JSON but fails here,
            // because writing requires a getter.
            if (ioo.getter == null) {
                throw new AssertionFailedException("no JSON getter for class '" + this.objectClass.getName() + "' for property '" + name + "'");
            }
            Object obj = ioo.getter.invoke(object);
            obj = toJSONObject(ioo.serializer, ioo.isDynamic, obj, this.omitNull || ioo.omitNull);
            jsonObject.put(name, obj);
        }
    }

}

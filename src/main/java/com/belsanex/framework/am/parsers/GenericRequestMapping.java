/*
 * Turns HTTP form parameters into an instance of a bound class. bind scans the class's public
 * methods and public fields that carry @Request, builds one RequestPropertyMapping per parameter
 * name with its converter, validators and flags, and counts the ones marked @Required.
 * parseRequest then creates a fresh instance and walks every request parameter; for each known
 * name it trims, converts, validates and assigns the value through a generated setter proxy. bind
 * must run before parseRequest, because objectClass, propertyMapping and requiredProperties are
 * all set there. In strict mode a parameter with no mapping is rejected.
 */
package com.belsanex.framework.am.parsers;

import com.belsanex.AssertionFailedException;
import com.belsanex.framework.IInvokeSetterProxy;
import com.belsanex.framework.ProxyClassGenerator;
import com.belsanex.framework.am.ActionMappingManager;
import com.belsanex.framework.am.IActionProxy;
import com.belsanex.framework.am.IObjectConversion;
import com.belsanex.framework.am.IRequestMapping;
import com.belsanex.framework.am.annotation.NotEmpty;
import com.belsanex.framework.am.annotation.Request;
import com.belsanex.framework.am.annotation.RequestObject;
import com.belsanex.framework.am.annotation.Required;
import com.belsanex.framework.am.annotation.Trim;
import com.belsanex.framework.am.conversion.StringArrayToBArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToBoolArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToBooleanArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToBooleanConversion;
import com.belsanex.framework.am.conversion.StringArrayToByteArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToByteConversion;
import com.belsanex.framework.am.conversion.StringArrayToDateArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToDateConversion;
import com.belsanex.framework.am.conversion.StringArrayToDblArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToDoubleArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToDoubleConversion;
import com.belsanex.framework.am.conversion.StringArrayToFloatArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToFloatConversion;
import com.belsanex.framework.am.conversion.StringArrayToFltArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToIntArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToIntegerArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToIntegerConversion;
import com.belsanex.framework.am.conversion.StringArrayToJSONConversion;
import com.belsanex.framework.am.conversion.StringArrayToJSONObjectArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToJSONObjectConversion;
import com.belsanex.framework.am.conversion.StringArrayToLngArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToLongArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToLongConversion;
import com.belsanex.framework.am.conversion.StringArrayToShortArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToShortConversion;
import com.belsanex.framework.am.conversion.StringArrayToShrtArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToStringArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToStringConversion;
import com.belsanex.framework.am.conversion.StringArrayToTimestampArrayConversion;
import com.belsanex.framework.am.conversion.StringArrayToTimestampConversion;
import com.belsanex.framework.am.validator.IDataValidator;
import com.belsanex.framework.json.annotation.JSON;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One instance serves one bound class; its public fields are written by bind and only read by
 * parseRequest.
 */
public class GenericRequestMapping implements IRequestMapping {

    /**
     * Binding for one request parameter: the parameter name, the flags bind reads from
     * annotations, the converter, the validators, and the setter that writes into the target
     * object.
     */
    public static class RequestPropertyMapping {
        public RequestPropertyMapping(String name, Method setter)
                throws Exception {
            this.name = name;
            // The setter proxy is generated once, at bind time, and every later setValue call
            // reuses it.
            this.setterProxy = ProxyClassGenerator.generateSetter(setter);
        }

        public RequestPropertyMapping(String name, Field field)
                throws Exception {
            this.name = name;
            // A field target gets the same IInvokeSetterProxy interface as a method target, so
            // setValue never needs to know which kind it is writing to.
            this.setterProxy = ProxyClassGenerator.generateSetter(field);
        }

        /**
         * Trims, then converts, then validates, then assigns, so validators always see the
         * converted value and never the raw strings. For example, with needTrim set, {" 42 "}
         * becomes {"42"} before an int conversion runs.
         */
        public void setValue(Object obj, String[] value) throws Exception {
            if (needTrim && value != null) {
                for (int i = 0; i < value.length; ++i) {
                    // Null elements are skipped so that trim is never called on null.
                    if (value[i] != null) {
                        value[i] = value[i].trim();
                    }
                }
            }
            // conversion is never null here, because bind throws for any type it cannot convert.
            Object v = conversion.convertObject(value);
            checkValid(v);
            this.setterProxy.invoke(obj, v);
        }

        /**
         * A null converted value is refused only for primitive targets, where the setter has no
         * way to store null; for object types, null goes on to the validators. Each validator is
         * given the value in array order, and any exception it throws stops the assignment.
         */
        public void checkValid(Object value) throws Exception {
            if (value == null && this.isPrimitive) {
                throw new ServletException("property \"" + name
                        + "\" is required and cannot be empty");
            }
            if (validators != null) {
                for (int i = 0; i < validators.length; ++i) {
                    validators[i].validate(value);
                }
            }
        }

        /**
         * isRequired makes parseRequest count the parameter toward requiredProperties; notEmpty
         * rejects an empty first value; needTrim trims values before the notEmpty check and before
         * conversion; isPrimitive refuses a null result in checkValid.
         */
        public boolean isRequired;
        public boolean notEmpty;
        public boolean needTrim;
        public boolean isPrimitive;
        public String name;
        /**
         * Set by bind from the target's parameter type or field type; bind ensures it is non-null
         * before the mapping is stored.
         */
        public IObjectConversion conversion;
        /**
         * Built by ActionMappingManager.createDataValidator from the method or field; checkValid
         * skips validation when this is null.
         */
        public IDataValidator[] validators;
        public IInvokeSetterProxy setterProxy;
    }

    /**
     * Shared lookup from an exact target class to its converter, filled once in the static block.
     * A primitive and its wrapper share one converter class, while primitive and wrapper arrays
     * use separate ones because the array types they must produce differ.
     */
    public static Map<Class<?>, IObjectConversion> defaultConversions = new HashMap<Class<?>, IObjectConversion>();
    static {
        defaultConversions.put(String.class, new StringArrayToStringConversion());
        defaultConversions.put(String[].class, new StringArrayToStringArrayConversion());

        defaultConversions.put(Integer.class, new StringArrayToIntegerConversion());
        defaultConversions.put(int.class, new StringArrayToIntegerConversion());

        defaultConversions.put(Short.class, new StringArrayToShortConversion());
        defaultConversions.put(short.class, new StringArrayToShortConversion());

        defaultConversions.put(Byte.class, new StringArrayToByteConversion());
        defaultConversions.put(byte.class, new StringArrayToByteConversion());

        defaultConversions.put(Long.class, new StringArrayToLongConversion());
        defaultConversions.put(long.class, new StringArrayToLongConversion());

        defaultConversions.put(Float.class, new StringArrayToFloatConversion());
        defaultConversions.put(float.class, new StringArrayToFloatConversion());

        defaultConversions.put(Double.class, new StringArrayToDoubleConversion());
        defaultConversions.put(double.class, new StringArrayToDoubleConversion());

        defaultConversions.put(Boolean.class, new StringArrayToBooleanConversion());
        defaultConversions.put(boolean.class, new StringArrayToBooleanConversion());

        defaultConversions.put(Integer[].class, new StringArrayToIntegerArrayConversion());
        defaultConversions.put(int[].class, new StringArrayToIntArrayConversion());

        defaultConversions.put(Short[].class, new StringArrayToShortArrayConversion());
        defaultConversions.put(short[].class, new StringArrayToShrtArrayConversion());

        defaultConversions.put(Byte[].class, new StringArrayToByteArrayConversion());
        defaultConversions.put(byte[].class, new StringArrayToBArrayConversion());

        defaultConversions.put(Long[].class, new StringArrayToLongArrayConversion());
        defaultConversions.put(long[].class, new StringArrayToLngArrayConversion());

        defaultConversions.put(Float[].class, new StringArrayToFloatArrayConversion());
        defaultConversions.put(float[].class, new StringArrayToFltArrayConversion());

        defaultConversions.put(Double[].class, new StringArrayToDoubleArrayConversion());
        defaultConversions.put(double[].class, new StringArrayToDblArrayConversion());

        defaultConversions.put(Boolean[].class, new StringArrayToBooleanArrayConversion());
        defaultConversions.put(boolean[].class, new StringArrayToBoolArrayConversion());

        defaultConversions.put(JSONObject.class, new StringArrayToJSONObjectConversion());
        defaultConversions.put(JSONObject[].class, new StringArrayToJSONObjectArrayConversion());

        defaultConversions.put(Timestamp[].class, new StringArrayToTimestampArrayConversion());
        defaultConversions.put(Timestamp.class, new StringArrayToTimestampConversion());
        
        defaultConversions.put(Date[].class, new StringArrayToDateArrayConversion());
        defaultConversions.put(Date.class, new StringArrayToDateConversion());
        
    }
    public static IObjectConversion getConversion(Class<?> to) {
        IObjectConversion conv = defaultConversions.get(to);
        if (conv == null) {
            if (to.isAnnotationPresent(JSON.class)) {
                return new StringArrayToJSONConversion(to);
            }
        }
        return conv;
    }
    @Override
    public void bind(Class<?> clazz, ActionMappingManager am) {
        try {
            objectClass = clazz;
            RequestObject reqAnno = clazz.getAnnotation(RequestObject.class);
            if (reqAnno != null) {
                // Strict mode is on only when the @RequestObject value equals "strict" ignoring
                // case; any other value leaves isStrict false.
                isStrict = reqAnno.value().toLowerCase().equals("strict");
            }
            propertyMapping = new HashMap<String, RequestPropertyMapping>();
            // getMethods returns public methods, inherited ones included, so annotated setters on
            // a superclass are mapped too.
            Method[] methods = clazz.getMethods();

            for (int i = 0; i < methods.length; ++i) {
                Method m = methods[i];
                Request reqAnnotation = m.getAnnotation(Request.class);
                if (reqAnnotation != null) {

                    Class[] argTypes = m.getParameterTypes();
                    // The converted value is passed as the single argument, so a setter must take
                    // exactly one parameter.
                    if (argTypes.length != 1) {
                        throw new AssertionFailedException(
                                "request mapping for method '" + m.getName() + "'"
                                        + "must have only one parameter");
                    }

                    String id = reqAnnotation.value();
                    if (id == null) {
                        throw new AssertionFailedException(
                                "id property must be set for Annotation @Request");
                    }

                    RequestPropertyMapping mapping = new RequestPropertyMapping(
                            id, m);
                    Required required = m.getAnnotation(Required.class);
                    mapping.isRequired = required!=null;
                    if (required != null) {
                    	// @Required("NotEmpty") also sets notEmpty; any other value makes the
                    	// parameter required but allows it to be empty.
                    	mapping.notEmpty = required.value().equals("NotEmpty");
                    }
                    // @NotEmpty on its own sets notEmpty without making the parameter required: an
                    // absent parameter passes, but a present empty one fails.
                    mapping.notEmpty = mapping.notEmpty || m.isAnnotationPresent(NotEmpty.class);
                    mapping.needTrim = m.isAnnotationPresent(Trim.class);
                    // The converter is chosen by the setter's parameter type, for example
                    // int.class maps to StringArrayToIntegerConversion.
                    mapping.conversion = getConversion(argTypes[0]);
                    mapping.validators = am.createDataValidator(m);
                    mapping.isPrimitive = argTypes[0].isPrimitive();

                    // An unconvertible type fails here at bind time rather than on each request.
                    if (mapping.conversion == null) {
                        throw new AssertionFailedException(
                                "cannot find conversion to '"
                                        + argTypes[0].getName() + "'");
                    }

                    // A repeated id replaces the earlier mapping stored under that name.
                    propertyMapping.put(id, mapping);
                    if (mapping.isRequired) {
                        requiredProperties++;
                    }

                }
            }

            // Fields follow the same rules as setters. Because fields are processed after methods,
            // a public field whose id matches a setter's id replaces that setter's mapping.
            Field[] fields = clazz.getFields();
            for (int i = 0; i < fields.length; ++i) {
                Field f = fields[i];
                Request reqAnnotation = f.getAnnotation(Request.class);
                if (reqAnnotation != null) {
                    String id = reqAnnotation.value();
                    if (id == null) {
                        throw new AssertionFailedException(
                                "id property must be set for Annotation @Request");
                    }

                    RequestPropertyMapping mapping = new RequestPropertyMapping(
                            id, f);
                    Required required = f.getAnnotation(Required.class);
                    mapping.isRequired = required!=null;
                    if (required != null) {
                    	mapping.notEmpty = required.value().equals("NotEmpty");
                    }
                    mapping.notEmpty = mapping.notEmpty || f.isAnnotationPresent(NotEmpty.class);
                    mapping.needTrim = f.isAnnotationPresent(Trim.class);
                    // The converter is chosen by the declared field type.
                    mapping.conversion = getConversion(f.getType());
                    mapping.validators = am.createDataValidator(f);
                    mapping.isPrimitive = f.getType().isPrimitive();

                    if (mapping.conversion == null) {
                        throw new AssertionFailedException(
                                "cannot find conversion to '"
                                        + f.getType().getName() + "'");
                    }

                    propertyMapping.put(id, mapping);
                    if (mapping.isRequired) {
                        requiredProperties++;
                    }
                }

            }

        } catch (AssertionFailedException assertException) {

            // Rethrown unchanged so that its specific message is not hidden under the generic
            // "bind error".
            throw assertException;

        } catch (Exception e) {
            // Any other failure, such as from setter proxy generation or validator creation, is
            // wrapped with its cause.
            throw new AssertionFailedException("bind error", e);
        }
    }

    /**
     * Builds one new object per request; all state it reads comes from bind.
     */
    @Override
    public Object parseRequest(HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext, IActionProxy proxy)
            throws Exception {
        Map<String, String[]> params = request.getParameterMap();
        // Counts the required mappings present in this request, to compare with requiredProperties
        // at the end.
        int requiredParams = 0;

        Object obj;
        try {
            // The bound class needs an accessible no-argument constructor; instantiation failures
            // are reported as ServletException.
            obj = objectClass.newInstance();
        } catch (InstantiationException e) {
            throw new ServletException(e);
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        }

        // Parameters are assigned in the parameter map's iteration order.
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            String id = entry.getKey();
            RequestPropertyMapping mapping = propertyMapping.get(id);

            if (mapping != null) {

                if (mapping.isRequired) {
                    // Each parameter name occurs once in the map, so each required mapping adds at
                    // most one here.
                    ++requiredParams;
                }
                String[] value = entry.getValue();
                // Only the first value is checked. With @Trim, "  " trims to "" and is rejected;
                // without @Trim, "  " passes this check.
                if (mapping.notEmpty && (mapping.needTrim ? value[0].trim() : value[0]).isEmpty()) {
                	throw new ServletException("parameter '" + id
                            + "' cannot be empty");
                }

                mapping.setValue(obj, entry.getValue());

            } else {
                // In non-strict mode, unknown parameters are ignored.
                if (isStrict) {
                    throw new ServletException("parameter '" + id
                            + "' not allowed");
                }
            }

        }

        // Only counts are compared. With 3 required properties and 2 of them present, the message
        // reads "less parameters 2/3".
        if (requiredParams < requiredProperties) {
            throw new ServletException("less parameters " + requiredParams
                    + "/" + requiredProperties);
        }

        return obj;
    }

    public boolean isStrict;
    public Class<?> objectClass;
    public Map<String, RequestPropertyMapping> propertyMapping;
    public int requiredProperties;
}

/*
 * Declares a runtime-retained annotation for types, fields and methods whose value names a
 * JSONObjectSerializer class, defaulting to the base JSONObjectSerializer class itself.
 */
package com.belsanex.framework.json.annotation;

import com.belsanex.framework.json.JSONObjectSerializer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONSerializer {
	public abstract Class<? extends JSONObjectSerializer> value() default JSONObjectSerializer.class;
}

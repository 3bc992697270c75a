/*
 * Declares a runtime-retained annotation for types, fields and methods, with a string value that
 * defaults to empty and an omitNull flag that defaults to true.
 */
package com.belsanex.framework.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface JSON {
	public abstract String value() default "";

	public abstract boolean omitNull() default true;
}

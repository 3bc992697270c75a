/*
 * Declares a runtime-retained annotation for types and methods whose param element defaults to an
 * underscore.
 */
package com.belsanex.framework.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface JSONP {
	public abstract String param() default "_";
}

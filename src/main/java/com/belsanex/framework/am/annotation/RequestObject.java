/*
 * Runtime annotation for types and parameters carrying one string value, which defaults to the
 * empty string.
 */
package com.belsanex.framework.am.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestObject
{
    String value() default "";
}

/*
 * Runtime annotation for types and methods carrying a single integer, order, which is 0 unless it
 * is given.
 */
package com.belsanex.framework.am.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LastInit
{
    int order() default 0;
}

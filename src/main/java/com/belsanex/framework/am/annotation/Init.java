/*
 * Runtime marker for types and methods; RegisterConversion puts it on its registration method.
 */
package com.belsanex.framework.am.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Init
{

}

/*
 * Runtime marker annotation for types and methods; it carries no values, so only its presence can
 * be read.
 */
package com.belsanex.framework.am.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Destroy
{

}

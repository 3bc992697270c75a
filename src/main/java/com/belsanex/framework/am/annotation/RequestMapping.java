/*
 * Runtime annotation for types and methods holding request settings as strings and nested
 * annotation arrays. When unset, the method string is "GET,POST", charset is "auto", the other
 * strings are empty and the arrays are empty.
 */
package com.belsanex.framework.am.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestMapping
{

    String mapping() default "";

    String method() default "GET,POST";

    String contentType() default "";

    String access() default "";

    String charset() default "auto";

    Interceptor[] interceptors() default {};

    Property[] properties() default {};

    ResponseMapping[] responseMappings() default {};
}

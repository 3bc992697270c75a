/*
 * Runtime annotation carrying an integer tag on a type, field or method; tag has no default, so it
 * must be given.
 */
package com.belsanex.io.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 为Serializable指定字段序号
 *
 */
@Target( { ElementType.TYPE, ElementType.FIELD,ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldTag {
	int tag();
}

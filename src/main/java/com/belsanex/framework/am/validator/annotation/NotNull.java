package com.belsanex.framework.am.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Not null check
 *
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface NotNull {
	/**
	 * Error message when the null check fails
	 * @return error message
	 */
	public String errorMessage() default "";

	/**
	 * Error code when the null check fails
	 * @return error code
	 */
	public int errorCode() default -1;
}

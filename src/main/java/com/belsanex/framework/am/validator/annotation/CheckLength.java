package com.belsanex.framework.am.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Check string length in range
 *
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckLength {
	/**
	 * Minimum length inclusive
	 * @return minimum length
	 */
	public int min() default -1;

	/**
	 * Maximum length inclusive
	 * @return maximum length
	 */
	public int max() default -1;

	/**
	 * Error message when the length check failed
	 * @return error message
	 */
	public String errorMessage() default "";

	/**
	 * Error code when the length check failed
	 * @return error code
	 */
	public int errorCode() default -1;
}

package com.belsanex.framework.am.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Check String with regex pattern
 *
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckRegex {
	/**
	 * Regular expression string
	 * @return regex string
	 */
	public String regex();

	/**
	 * Error message when check fails
	 * @return error message
	 */
	public String errorMessage() default "";

	/**
	 * Error code when check fails
	 * @return error code
	 */
	public int errorCode() default -1;
}

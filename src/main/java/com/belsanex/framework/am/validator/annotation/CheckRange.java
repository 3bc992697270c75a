package com.belsanex.framework.am.validator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Check number value range
 *
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface CheckRange {
	/**
	 * Minimum value inclusive
	 * @return the minimum value
	 */
	public double min() default Double.NaN;

	/**
	 * Maximum value inclusive
	 * @return maximum value
	 */
	public double max() default Double.NaN;

	/**
	 * Error message
	 * @return error message
	 */
	public String errorMessage() default "";

	/**
	 * Error code
	 * @return error code
	 */
	public int errorCode() default -1;
}

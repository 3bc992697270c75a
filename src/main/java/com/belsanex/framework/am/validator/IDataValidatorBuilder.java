package com.belsanex.framework.am.validator;

import java.lang.annotation.Annotation;

/**
 * Interface of a data validator builder
 *
 */
public interface IDataValidatorBuilder {
	/**
	 * Create the actual data validator instance
	 * @param anno a validation annotation instance that carry data validation configuration data
	 * @return validator instance
	 */
	public IDataValidator create(Annotation anno);
}

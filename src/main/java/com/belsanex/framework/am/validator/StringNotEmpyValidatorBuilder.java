/*
 * Returns a new StringNotEmpyValidator and ignores the annotation, so none of its settings apply.
 */
package com.belsanex.framework.am.validator;

import java.lang.annotation.Annotation;

public class StringNotEmpyValidatorBuilder implements IDataValidatorBuilder {

	@Override
	public IDataValidator create(Annotation anno) {
		return new StringNotEmpyValidator();
	}

}

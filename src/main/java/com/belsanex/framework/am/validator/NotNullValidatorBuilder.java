/*
 * Builds a NotNullValidator from a NotNull annotation's message and code, and any other annotation
 * type fails the cast.
 */
package com.belsanex.framework.am.validator;

import com.belsanex.framework.am.validator.annotation.NotNull;

import java.lang.annotation.Annotation;

public class NotNullValidatorBuilder implements IDataValidatorBuilder {

	@Override
	public IDataValidator create(Annotation anno) {
		NotNull nn = (NotNull)anno;
		return new NotNullValidator(nn.errorMessage(), nn.errorCode());
	}

}

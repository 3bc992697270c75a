/*
 * Maps a CheckLength annotation to a StringLengthValidator, where the default -1 for min or max
 * disables that bound and any other annotation type fails the cast.
 */
package com.belsanex.framework.am.validator;

import com.belsanex.framework.am.validator.annotation.CheckLength;

import java.lang.annotation.Annotation;

public class StringLengthValidatorBuilder implements IDataValidatorBuilder {

	@Override
	public IDataValidator create(Annotation anno) {
		CheckLength chk = (CheckLength)anno;
		return new StringLengthValidator(chk.min(), chk.max(), chk.errorMessage(), chk.errorCode());
	}

}

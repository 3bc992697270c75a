/*
 * Maps a CheckRegex annotation's required regex, message and code to a StringRegexValidator, and
 * any other annotation type fails the cast.
 */
package com.belsanex.framework.am.validator;

import com.belsanex.framework.am.validator.annotation.CheckRegex;

import java.lang.annotation.Annotation;

public class StringRegexValidatorBuilder implements IDataValidatorBuilder{

	@Override
	public IDataValidator create(Annotation anno) {
		CheckRegex chk = (CheckRegex) anno;
		return new StringRegexValidator(chk.regex(), chk.errorMessage(), chk.errorCode());
	}

}

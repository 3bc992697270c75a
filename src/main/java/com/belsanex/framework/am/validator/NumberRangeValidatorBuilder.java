/*
 * Maps a CheckRange annotation to a NumberRangeValidator, where the NaN defaults leave min or max
 * unenforced and any other annotation type fails the cast.
 */
package com.belsanex.framework.am.validator;

import com.belsanex.framework.am.validator.annotation.CheckRange;

import java.lang.annotation.Annotation;

public class NumberRangeValidatorBuilder implements IDataValidatorBuilder {

	@Override
	public IDataValidator create(Annotation anno) {
		CheckRange rgn = (CheckRange)anno;
		return new NumberRangeValidator(rgn.min(), rgn.max(), rgn.errorMessage(), rgn.errorCode());
	}

}

/*
 * Rejects null and empty strings with a ValidationFailedException that carries no message and
 * error code -1, and lets any non-null value that is not a String pass.
 */
package com.belsanex.framework.am.validator;

public class StringNotEmpyValidator implements IDataValidator {

	@Override
	public void validate(Object data) throws ValidationFailedException {
		if (data == null) {
			throw new ValidationFailedException();
		}
		if (!(data instanceof String)) {
			return;
		}
		String str = (String) data;
		if (str.isEmpty()) {
			throw new ValidationFailedException();
		}
	}

}

/*
 * Checks a string's length against inclusive bounds, treating null as empty, and throws
 * ValidationFailedException with the configured message and code.
 */
package com.belsanex.framework.am.validator;

public class StringLengthValidator implements IDataValidator {
	private int minLength;

	private int maxLength;

	private String errorMessage;

	private int errorCode;

	public StringLengthValidator(int minLength, int maxLength, String errorMessage, int errorCode) {
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}

	@Override
	public void validate(Object data) throws ValidationFailedException {
		if (data == null) {
			data = "";
		}

		String str = (String) data;
		// A min of zero or below skips the lower check, while a max of zero still applies; for
		// example, min 2 and max 5 reject both "a" and "abcdef".
		if (minLength > 0) {
			if (str.length() < minLength) {
				throw new ValidationFailedException(errorMessage, errorCode);
			}
		}
		if (maxLength >= 0) {
			if (str.length() > maxLength) {
				throw new ValidationFailedException(errorMessage, errorCode);
			}
		}
	}

}

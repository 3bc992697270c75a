/*
 * Rejects null data by throwing ValidationFailedException with the message and code set at
 * construction, and lets any non-null value pass.
 */
package com.belsanex.framework.am.validator;

public class NotNullValidator implements IDataValidator {
	private String errorMessage;

	private int errorCode;

	public NotNullValidator(String errorMessage, int errorCode) {
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}

	@Override
	public void validate(Object data) throws ValidationFailedException {
		if (data == null) {
			throw new ValidationFailedException(errorMessage, errorCode);
		}
	}

}

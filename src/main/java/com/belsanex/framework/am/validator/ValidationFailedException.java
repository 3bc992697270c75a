/*
 * Carries a validation failure's message and numeric error code, with constructors that combine
 * message, code and cause in different ways.
 */
package com.belsanex.framework.am.validator;

/**
 * Exception thrown if a data validation failed
 *
 */
public class ValidationFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	String message;

	/**
	 * Stays -1 when a constructor takes no code, which matches the annotations' default error
	 * code.
	 */
	int errorCode = -1;

	public ValidationFailedException() {
	}

	public ValidationFailedException(String msg) {
		super(msg);
		this.message = msg;
	}

	public ValidationFailedException(Throwable e) {
		super(e);
	}

	public ValidationFailedException(String msg, Throwable e) {
		super(msg, e);
		this.message = msg;
	}

	public ValidationFailedException(String msg, int errorCode) {
		super(msg);
		this.message = msg;
		this.errorCode = errorCode;
	}

	public ValidationFailedException(int errorCode, Throwable e) {
		super(e);
		this.errorCode = errorCode;
	}

	public ValidationFailedException(String msg, int errorCode, Throwable e) {
		super(msg, e);
		this.message = msg;
		this.errorCode = errorCode;
	}

	/**
	 * Returns only the message, or an empty string when none was given, in place of the class-name
	 * form that Throwable produces.
	 */
	@Override
	public String toString() {
		return message == null ? "" : message;
	}

	public int getErrorCode() {
		return errorCode;
	}

}

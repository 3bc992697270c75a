/*
 * Checked exception with an optional message and cause; toString returns only the message given to
 * a constructor, without class name or cause text.
 */
package com.belsanex;

public class ExceedLimitException extends Exception {
	private static final long serialVersionUID = 1L;
	
	String message;

	public ExceedLimitException() {
	}
	
	public ExceedLimitException(String msg) {
		super(msg);
		message = msg;
	}

	public ExceedLimitException(Throwable e) {
		super(e);
	}

	public ExceedLimitException(String msg, Throwable e) {
		super(msg, e);
		message = msg;
	}

	public String toString() {
		return this.message;
	}
}

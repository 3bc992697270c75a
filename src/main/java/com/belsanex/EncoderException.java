/*
 * Checked exception whose toString returns just the message passed in; the no-argument and
 * cause-only constructors leave that field unset.
 */
package com.belsanex;

public class EncoderException extends Exception {
	private static final long serialVersionUID = 1L;
	
	String message;

	public EncoderException() {
	}
	
	public EncoderException(String msg) {
		super(msg);
		message = msg;
	}

	public EncoderException(Throwable e) {
		super(e);
	}

	public EncoderException(String msg, Throwable e) {
		super(msg, e);
		message = msg;
	}

	public String toString() {
		return this.message;
	}
}

/*
 * Checked exception whose toString returns only the message text, or an empty string when built
 * without one.
 */
package com.belsanex;

public class AccessDeniedException extends Exception {
	private static final long serialVersionUID = 1L;
	String iMessage;

	public AccessDeniedException(String msg) {
		super(msg);
		iMessage = msg;
	}

	public AccessDeniedException() {
		iMessage = "";

	}

	@Override
	public String toString() {
		return iMessage;
	}
}

/*
 * Checked exception whose toString returns only the message, or an empty string when constructed
 * without one.
 */
package com.belsanex;

public class TestFailException extends Exception {
	
	private static final long serialVersionUID = 1L;
	String iMessage;

	public TestFailException(String msg) {
		super(msg);
		iMessage = msg;
	}

	public TestFailException() {
		iMessage = "";
	}

	public  String toString() {
		return iMessage;
	}
}

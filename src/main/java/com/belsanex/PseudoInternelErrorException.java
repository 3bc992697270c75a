/*
 * Checked exception that keeps its text in its own field for toString instead of passing it to
 * Exception.
 */
package com.belsanex;

public class PseudoInternelErrorException extends Exception {

	private static final long serialVersionUID = 1L;
	String iMessage;
	public PseudoInternelErrorException() {
		
	}
	public PseudoInternelErrorException(String msg) {
		iMessage = msg;
	}
	
	@Override
	public String toString() {
		return iMessage;
	}
}

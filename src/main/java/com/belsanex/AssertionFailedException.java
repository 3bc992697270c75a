/*
 * Unchecked exception whose toString puts "assert " before the stored message; constructors given
 * no message store an empty string, so toString then shows just that prefix.
 */
package com.belsanex;

public class AssertionFailedException extends RuntimeException{
	public AssertionFailedException(String msg)
	{
		super(msg);
		iMessage = msg;
	}
	
	public AssertionFailedException(String msg, Throwable e)
	{
		super(msg, e);
		iMessage = msg;
	}
	
	public AssertionFailedException(Throwable e) {
		super(e);
		iMessage = "";
	}
	
	public AssertionFailedException() {
		iMessage = "";
	}

	private static final long serialVersionUID = 1L;
	String	iMessage;

	public String toString() {
		return new StringBuilder("assert ").append(iMessage).toString();
	}
}

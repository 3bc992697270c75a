/*
 * Checked exception whose toString returns the message text, which stays an empty string when none
 * is given.
 */
package com.belsanex;

/**
 * 应特定的业务流程， 发生数据找不到的异常情况。<br>
 */
public class NotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
	String	iMessage="";

	public NotFoundException() {
		super();
	}
	public NotFoundException(String s) {
		super(s);
		iMessage = s;
	}
	
	@Override
	public String toString() {
		return iMessage;
	}
}

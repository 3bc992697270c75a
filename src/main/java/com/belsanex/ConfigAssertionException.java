/*
 * Unchecked exception that keeps its own copy of the message; toString returns that copy alone,
 * without class name or cause, and it is empty when no message was passed, even if a cause was.
 */
package com.belsanex;

/**
 * 可通过程序运行来验证的一些检查条件异常.
 */
public class ConfigAssertionException extends RuntimeException{

	public ConfigAssertionException(String msg)
	{
		super(msg);
		this.iMessage = msg;
	}
	public ConfigAssertionException(String msg, Throwable e)
	{
		super(msg, e);
		this.iMessage = msg;
	}
	
	public ConfigAssertionException(Throwable e) 
	{
		super(e);
		this.iMessage = "";
		
	}
	public ConfigAssertionException()
	{
		this.iMessage = "";
		
	}
	
	private static final long serialVersionUID = 1L;
	private String iMessage;

	@Override
	public String toString()
	{
		return iMessage;
	}

}

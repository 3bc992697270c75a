package com.belsanex.framework;

/**
 * Extended Runnable with disposing method.
 * @see LoopRunner
 * */
public interface ILoopRunnable extends Runnable{
	/**
	 * LoopRunner calls run once per period and dispose once after the loop stops.
	 */
	public void run();
	public void dispose();
}

package com.belsanex.framework.rrd;

/**
 * What one rrdtool command answered: its output lines, and whether it failed with its message.
 */
public class CommandResult {
	public String output;
	public boolean ok;
	public String error;
}

/*
 * Value an alarm check returns: whether an alarm is active, plus optional detail properties handed
 * to the actions.
 */
package com.belsanex.framework.alarm;

import java.util.Properties;

public class AlarmState {
	public boolean isAlarm;
	public Properties detail;
	
	public AlarmState(boolean isAlarm,Properties detail)
	{
		this.isAlarm=isAlarm;
		this.detail=detail;
	}
	public AlarmState(boolean isAlarm)
	{
		this.isAlarm=isAlarm;	
	}
}

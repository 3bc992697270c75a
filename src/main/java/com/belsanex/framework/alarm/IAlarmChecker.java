/*
 * Supplies the current alarm state; a null result makes AlarmTrigger skip that check.
 */
package com.belsanex.framework.alarm;

public interface IAlarmChecker {
	public AlarmState checkAlarm();
}

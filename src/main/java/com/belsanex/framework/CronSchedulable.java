/*
 * Adapts a CronTime to ISchedulable by asking it for the next issue time; setCronTime must be
 * called before scheduling.
 */
package com.belsanex.framework;

import java.util.Calendar;

/**
 * 基于cron表达式的时间调度。
 *@see CronTime
 */
public class CronSchedulable  implements ISchedulable{
	private CronTime cronTime;

	public void setCronTime(CronTime cronTime) {
		this.cronTime = cronTime;
	}

	@Override
	public Calendar getNextScheduleTime(Calendar now) {
		return cronTime.nextIssueTime(now);
	}

}

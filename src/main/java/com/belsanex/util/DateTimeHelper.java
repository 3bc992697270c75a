/*
 * Truncates epoch-millisecond times to month, day or hour boundaries and derives weekday and hour
 * of day. Everything except getFirstDayOfMonth uses plain arithmetic from local midnight of 1
 * January 1970, which is computed once and cached.
 */
package com.belsanex.util;

import java.util.Calendar;

public class DateTimeHelper {

	/**
	 * Uses the default time zone of Calendar.getInstance(). Clearing every field below the day
	 * gives local midnight on day 1.
	 */
	public static long getFirstDayOfMonth(long time) {
		Calendar cDay = Calendar.getInstance();
		cDay.setTimeInMillis(time);
		cDay.set(Calendar.DAY_OF_MONTH, 1);
		cDay.set(Calendar.HOUR_OF_DAY, 0);
		cDay.set(Calendar.MINUTE, 0);
		cDay.set(Calendar.SECOND, 0);
		cDay.set(Calendar.MILLISECOND, 0);

		return cDay.getTimeInMillis();
	}

	private static volatile long offsetTime = -1;
	private static int baseWeekday;
	private static Object offsetTimeLock = new Object();
	private static final int DAY_MS = 60 * 60 * 1000 * 24;
	private static final int HOUR_MS = 60 * 60 * 1000;

	/**
	 * Double-checked locking with -1 meaning not yet computed. baseWeekday is written before the
	 * volatile offsetTime, so any thread that sees a set offsetTime also sees baseWeekday.
	 */
	private static final long calcOffsetTime() {
		if (offsetTime == -1) {
			synchronized (offsetTimeLock) {
				if (offsetTime == -1) {
					//first time
					Calendar day = Calendar.getInstance();
					day.set(1970, 0, 1, 0, 0, 0);
					day.set(Calendar.MILLISECOND, 0);
					long ts = day.getTimeInMillis();
					// DAY_OF_WEEK runs from 1 for Sunday to 7, so baseWeekday is zero-based with
					// Sunday as 0.
					baseWeekday = day.get(Calendar.DAY_OF_WEEK) - 1;
					offsetTime = ts - (0 * DAY_MS);
				}
			}
		}
		return offsetTime;
	}

	public static int getZeroBasedDayOfWeek(long accessTime) {
		// Counts whole days since the cached midnight. For example, 36 hours after it gives dayOff
		// 1, and with baseWeekday 4 the result is 5.
		long dayOff = (accessTime - calcOffsetTime()) / DAY_MS;
		return (int) (((long) baseWeekday + dayOff) % 7);
	}

	public static int getDayOfWeek(long accessTime) {
		long dayOff = (accessTime - calcOffsetTime()) / DAY_MS;
		return 1 + (int) (((long) baseWeekday + dayOff) % 7);
	}

	public static int getHourOfDay(long accessTime) {
		// Example: 7.5 hours after the day start, the integer division gives 7.
		return (int) ((accessTime - accurateToDate(accessTime)) / HOUR_MS);
	}

	public static long accurateToDate(long accessTime) {
		accessTime = (((accessTime - calcOffsetTime()) / DAY_MS) * DAY_MS) + calcOffsetTime();
		return accessTime;
	}

	public static long accurateToHour(long accessTime) {
		accessTime = (((accessTime - calcOffsetTime()) / HOUR_MS) * HOUR_MS) + calcOffsetTime();
		return accessTime;
	}

}

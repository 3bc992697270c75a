package com.belsanex.framework;

import java.util.Calendar;

/**
 * Unix下的cron 任务调度时间表达式分析器.
 */
public class CronTime {
	/**
	 * When set, this is a one-shot time and the masks are not consulted.
	 */
	private Calendar issueTime = null;
	/**
	 * 每个bit表示1-12个月
	 */
	private int   monthMask;
	/**
	 * 每个bit表示1-31月中的每天。
	 */
	private int  monthDayMask;
	/**
	 * 每个bit表示星期的每天，0为周日，1-6为周1到周6
	 */
	private int weekDayMask;
	/**
	 * 一天中的24小时。
	 */
	private int  hourMask;
	/**
	 * 0-59分钟，需要使用longMask。
	 */
	private long  minuteMask;
	/**
	 * 0-59秒，需要使用longMask
	 */
	private long     secondMask;

	/**
	 * Each ALL_ constant sets one bit per allowed value: 60 bits for seconds and minutes (0-59),
	 * 24 for hours, 31 for days of month, 7 for weekdays and 12 for months.
	 */
	public static final long  ALL_SECONDS         = 0xFffffffffffffffL;
	public static final long  ALL_MINUTES         = 0xFffffffffffffffL;
	public static final int   ALL_HOURS           = 0xFFffff;
	public static final int  ALL_MONTHDAYS        = 0x7fFFffFF;
	public static final byte ALL_WEEK             = 0x7F;
	public static final short ALL_MONTHES         = 0x0Fff;	
	public CronTime(CronTime o) {
		// issueTime is shared, not cloned, so both objects hold the same Calendar.
		issueTime = o.issueTime;
		monthMask = o.monthMask;
		monthDayMask = o.monthDayMask;
		weekDayMask = o.weekDayMask;
		hourMask = o.hourMask;
		minuteMask = o.minuteMask;
		secondMask = o.secondMask;
		
	}
	public CronTime(Calendar now) {
		// One-shot schedule: all masks stay 0, so only issueTime decides.
		issueTime = now;
	}
	/**
	 *  使用掩码定义的调度规则
	 */
	public CronTime(int  monthMask, int monthDayMask, int  weekDayMask, int  hourMask, long  minuteMask, long  secondMask) {
		// A zero mask never matches, so the month or week search that uses it returns null.
		this.monthMask = monthMask;
		this.monthDayMask = monthDayMask;
		this.weekDayMask = weekDayMask;
		this.hourMask = hourMask;
		this.minuteMask = minuteMask;
		this.secondMask = secondMask;
	}
	
	/**
	 * Sets bit n for each value n in arr, and a null or empty arr gives fill. Example: {0, 15, 30}
	 * gives 0x40008001. Java takes the shift count mod 64.
	 */
	public static long toMask(byte[] arr, long fill) {
		long v = 0L;
		if (arr == null || arr.length == 0)
			return fill;
		
		for (int i = 0; i < arr.length; i++) {
			v |= (1L << arr[i]);
		}
		return v;
	}
	
	public CronTime(byte[] month, byte[] monthDay, byte[] weekDay, byte[] hour,  byte[] minute, byte[] second) {
		// The int masks are cast down from long. Every ALL_ default fits in 31 bits, so it
		// survives the cast. As in cron, where only one of the two day lists is given, the empty
		// one matches no day; both empty match every day.
		this((int) toMask(month, ALL_MONTHES), (int)toMask(monthDay, weekDay == null || weekDay.length == 0 ? ALL_MONTHDAYS : 0), 
				(int)toMask(weekDay, monthDay == null || monthDay.length == 0 ? ALL_WEEK : 0), (int)toMask(hour, ALL_HOURS), toMask(minute, ALL_MINUTES), toMask(second,ALL_SECONDS));
	}
	
	/**
	 * 根据当前时间，返回下次发布时间还有多少毫秒。
	 * @param now 
	 * @return 返回-1表示，永不调度。
	 */
	public long nextIssueDelay(Calendar now) {
		Calendar next = nextIssueTime(now);
		if(next == null)
			return -1L;
		return next.getTimeInMillis() - now.getTimeInMillis();
	}
	
	/**
	 * Returns the lowest set bit of val above currentIndex and not above max, or -1 if there is
	 * none. Pass -1 to start at bit 0. Example: for val 0b1010, current 1 gives 3 and current 3
	 * gives -1.
	 */
	public static int nextIndex(long val, int max, int currentIndex) {
		while (currentIndex < max) {
			long shift = 1;
			currentIndex++;
			shift <<= currentIndex;
			if ((shift & val) != 0) {	
				return currentIndex;
			}
		} 
		return -1;
	}
	
	public Calendar nextSecond(Calendar next, Calendar now) {
		if(secondMask == 0)
			return null;
		// Without now this takes the first allowed second; with now, the first one strictly after
		// now's second.
		int sec = nextIndex(secondMask, 59, now==null?-1:now.get(Calendar.SECOND));
		if(sec < 0){
			return null;
		} 
		next.set(Calendar.SECOND, sec);		
		return next;
	}
	
	public Calendar nextMinute(Calendar next, Calendar now) {
		if(minuteMask == 0) { 
			return null;
		}
		int min;
		// Within now's own minute, a later second is tried first. Only if none is left does the
		// search move to the next allowed minute.
		if (now != null) {			
			min = now.get(Calendar.MINUTE);
			long shift = 1;
			shift <<= min;
			if ((shift & minuteMask) != 0) {
				next.set(Calendar.MINUTE, min);
				Calendar ret = nextSecond(next, now);
				if (ret != null)
					return ret;
			}
		} else {
			min = -1;
		}
		
		min = nextIndex(minuteMask, 59, min);
		if (min < 0)
			return null;
		
		next.set(Calendar.MINUTE, min);
		// A new minute starts from its first allowed second, so now is passed as null.
		Calendar ret = nextSecond(next, null);
		if (ret != null)
			return ret;
		return null;
	}
	
	public Calendar nextHour(Calendar next, Calendar now) {
		if(hourMask == 0) {
			return null;
		}
		int hour;
		// Same pattern as nextMinute: stay in now's hour if it is allowed, otherwise take the next
		// allowed hour from its first minute.
		if (now != null) {			
			hour = now.get(Calendar.HOUR_OF_DAY);
			long shift = 1;
			shift <<= hour;
			if ((shift & hourMask) != 0) {
				next.set(Calendar.HOUR_OF_DAY, hour);
				Calendar ret = nextMinute(next, now);
				if (ret != null)
					return ret;
			}
		} else {
			hour = -1;
		}
		hour = nextIndex(hourMask, 59, hour);
		if (hour < 0)
			return null;
		
		next.set(Calendar.HOUR_OF_DAY, hour);
		Calendar ret = nextMinute(next, null);
		if (ret != null)
			return ret;
		return null;
	}
	
	public Calendar nextDayForMonth(Calendar next, Calendar now) {
		if(monthDayMask == 0) {
			return null;
		}
		int newDayInMonth;
		if (now != null) {			
			// Bit 0 of monthDayMask is day 1, so the day of month is shifted down by one.
			int dayInMonth = now.get(Calendar.DAY_OF_MONTH) - 1;
			long shift = 1;
			shift <<= dayInMonth;
			// A day qualifies if either its month-day bit or its weekday bit is set. DAY_OF_WEEK -
			// 1 maps Sunday to bit 0.
			if ((shift & monthDayMask) != 0 
					|| (weekDayMask & (1L << (now.get(Calendar.DAY_OF_WEEK) - 1))) != 0) {				
				next.set(Calendar.DAY_OF_MONTH, dayInMonth + 1);
				Calendar ret = nextHour(next, now);
				if (ret != null)
					return ret;
			} 		
			newDayInMonth = nextIndex(monthDayMask, 31, dayInMonth);				
		} else {
			newDayInMonth = nextIndex(monthDayMask, 31, -1);
		}
		
		// A day the month does not have (such as the 31st in April) ends the search in this month.
		if (newDayInMonth < 0 || newDayInMonth >= next.getActualMaximum(Calendar.DAY_OF_MONTH))
			return null;
		
		next.set(Calendar.DAY_OF_MONTH,  newDayInMonth + 1);
		Calendar ret = nextHour(next, null);
		if (ret != null)
			return ret;
		return null;
	}
	
	public Calendar nextForMonth(Calendar now) {
		if(monthMask == 0 || monthDayMask == 0) {
			return null;
		}
		// All changes go to the clone, so the caller's now is never modified.
		Calendar next = (Calendar) now.clone();
		// Calendar.MONTH is 0-based, so bit 0 of monthMask is January.
		int month = now.get(Calendar.MONTH);				
		if ((monthMask&(1 << month)) != 0) { //查找当月.
			Calendar ret = nextDayForMonth(next, now);
			if (ret != null)
				return ret;
		}
		
		// The day is set to the 1st before the month changes, so the lenient calendar cannot roll
		// a 31st into the month after. A month without an allowed day passes the search on to the
		// next allowed month, for at most 100 years, which covers every leap day.
		next.set(Calendar.DAY_OF_MONTH, 1);
		for (int i = 0; i < 1200; i++) {
			month = nextIndex(monthMask, 11, month);
			if(month < 0) {
				// When no allowed month remains this year, the search moves to next year and takes the
				// first allowed month.
				next.add(Calendar.YEAR, 1);
				month = nextIndex(monthMask, 11, -1);
				if (month < 0) {
					// no month can be found for this cronTime
					return null;
				}				
			}
			
			// A new month starts from its first allowed day.
			next.set(Calendar.MONTH, month);
			Calendar ret = nextDayForMonth(next, null);
			if (ret != null)
				return ret;
		}
		
		return null;
	}
	
	public Calendar nextForWeek(Calendar now) {
		if(weekDayMask == 0) {
			return null;
		}
		
		Calendar next = (Calendar) now.clone();
		// Today is tried from now on, each later day from its first allowed hour, minute and
		// second. A day is taken when its weekday is allowed (DAY_OF_WEEK is 1-based from Sunday,
		// the mask 0-based) and its month too; a year and a week reach every allowed pair.
		for (int i = 0; i < 373; i++) {
			if (i > 0)
				next.add(Calendar.DAY_OF_MONTH, 1);
			if ((weekDayMask & (1 << (next.get(Calendar.DAY_OF_WEEK) - 1))) != 0
					&& (monthMask&(1 << next.get(Calendar.MONTH))) != 0) { //保持星期和月份逻辑的一致
				Calendar ret = nextHour(next, i == 0 ? now : null);
				if (ret != null)
					return ret;
			}
		}
		return null;
	}
	
	/**
	 * 根据当前时间，返回下次需要发布的时间。可发布多次，但是不像系统cron的斜杠（int/int 表示step为int）。
	 * 该cron调度编写工作比较繁琐，且容易出错，只是一个试验品。
	 */
	public Calendar nextIssueTime(Calendar now) {
		if(issueTime != null) {
			// One-shot mode compares whole seconds. It returns issueTime while now is before
			// issueTime's second, and null once that second has come.
			if(now.getTimeInMillis() / 1000 < issueTime.getTimeInMillis()/1000)
				return issueTime;
			else
				return null;
		}
		
		// Otherwise the earlier of the month-day and weekday candidates wins. The result is null
		// only when both searches find nothing.
		Calendar r1 = nextForMonth(now);
		Calendar r2 = nextForWeek(now);
		if(r1 == null){
			return r2;
		}
		else if(r2 == null){
			return r1;
		}		
		return r1.getTimeInMillis() < r2.getTimeInMillis()?r1:r2;
	}
	
	/**
	 * 判断cron在previous 为开始，now为已定，两个时间点之间，是否满足触发调度的时间。
	 * @return 只要在两个时间之间找到可用的调度时间，就返回true。
	 */
	public boolean shouldIssue(Calendar previous, Calendar now) {
		if (previous == null) {
			// Without a previous time the window shrinks to the single second of now.
			previous = (Calendar) now.clone();
			previous.add(Calendar.SECOND, -1);
		}
		// Only the first candidate after previous is tested. Both ends of the window are inclusive
		// and compared in whole seconds.
		Calendar issueTime = nextIssueTime(previous);
		if(issueTime == null)
			return false;
		//在previous和now之间，大于前一次， 小于后一次，很可能跳过时间，而忽略一些调度。
		if(previous.getTimeInMillis() / 1000 <= issueTime.getTimeInMillis()/1000 
				&& now.getTimeInMillis() / 1000 >= issueTime.getTimeInMillis()/1000 )
			return true;
		return false;
	}

}

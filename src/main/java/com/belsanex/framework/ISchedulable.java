package com.belsanex.framework;

import java.util.Calendar;

/**
 * 时间调度接口.
 */
public interface ISchedulable {
	/**
	 * 根据调度规则，返回下次调度的时间.
	 * @param base 开始调度时间，有时根据现在调度，有时根据上次调度。
	 * @return 调度的执行时间，为空， 表示不再调度。
	 */
	Calendar getNextScheduleTime(Calendar base);
}

package com.belsanex.framework;

/**
 * 可中断对象接口。
 */
public interface IKillable {
	/**
	 * 强制中断操作。
	 */
	void kill();
	
}

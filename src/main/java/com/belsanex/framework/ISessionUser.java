package com.belsanex.framework;

/**
 * 保存session用户的接口. 通常返回一个User类型的对象.，通过这个接口，可以判断效验当前有效用户.
 */
public interface ISessionUser {
	/**
	 * 获取当前的session用户对象.
	 * @return 当前session用户对象
	 */
	public Object getUserInSession();
}

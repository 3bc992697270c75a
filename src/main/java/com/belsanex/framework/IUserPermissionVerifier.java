package com.belsanex.framework;

////////////////////////////////////////////////////////////////////////////////
/**
 * 用户权限检查框架.
 * <br><b>主要功能：</b>
 * 基于实例的访问权限验证框架。
 */
////////////////////////////////////////////////////////////////////////////////
public interface IUserPermissionVerifier {
	/**
	 * 判断当前用户(userID)对目标对象(target)是否有访问权限.
	 * @param userID 当前用户.
	 * @param target 要访问的对象.
	 * @return 返回true如果有权, 否则返回false.
	 */
	public boolean verifyPermission(Object userID, Object target);
}

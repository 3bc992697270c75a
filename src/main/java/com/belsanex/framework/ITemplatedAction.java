/*
 * Declares one step, doAction, that receives a Properties context and may throw any Exception to
 * report failure.
 */
package com.belsanex.framework;

import java.util.Properties;

////////////////////////////////////////////////////////////////////////////////
/**
 * 命令执行方式模板框架.
 * <br><b>主要功能：</b>definition of action.
 * 适用于，多个对象的模板化处理，如批量处理的某些状态变化。
 */
////////////////////////////////////////////////////////////////////////////////
public interface ITemplatedAction {
	void doAction(Properties context) throws Exception;
	
}

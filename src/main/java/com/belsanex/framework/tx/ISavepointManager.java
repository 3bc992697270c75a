package com.belsanex.framework.tx;

/**
 * 保存点支持
 * 
 * 
 */
public interface ISavepointManager {

	/**
	 * 创建一个保存点
	 * 
	 * @return
	 * @throws TxException
	 */
	public Object createSavepoint() throws TxException;

	/**
	 * 释放一个保存点
	 * 
	 * @param savepoint
	 * @throws TxException
	 */
	public void releaseSavepoint(Object savepoint) throws TxException;

	/**
	 * 回滚对一个保存点
	 * 
	 * @param savepoint
	 * @throws TxException
	 */
	public void rollbackToSavepoint(Object savepoint) throws TxException;

}

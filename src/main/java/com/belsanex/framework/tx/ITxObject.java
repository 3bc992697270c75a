package com.belsanex.framework.tx;

/**
 * 这一部分代码的真正作用是将事务处理特性。抽象到可以支持savepoint模型，以及嵌套事务模型的思路。
 * 
 * 
 */
public interface ITxObject {

	/**
	 * 是否 TxLocal 级别的回滚状态
	 * 
	 * @return
	 */
	boolean isRollbackLocally();

	/**
	 * 是否 TxGlobal 级别的回滚状态
	 * 
	 * @return
	 */
	boolean isRollbackGlobally();

	/**
	 * 设置事务的回滚状态
	 * 将整个事务设置成回滚状态，此后如果再进行 commit 会被转成 rollback
	 * 
	 * @param global
	 */
	void setRollback(boolean global);

	/**
	 * 事务是否已经提交，或者回滚完成
	 * 
	 * @return
	 */
	boolean isCompleted();

	/**
	 * 设置事务的完成状态
	 */
	void setCompleted();

}

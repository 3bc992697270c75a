/*
 * Holds the state of one transaction: its definition, the session it runs on, rollback and
 * completion flags, and a link to the transaction that was current before it. setSqlSession
 * applies the definition's auto-commit, isolation and read-only settings to the connection at
 * once, and restoreTransaction puts them back. Savepoint calls pass straight to the session, with
 * any SQLException wrapped as TxException.
 */
package com.belsanex.framework.mybatis;

import com.belsanex.framework.tx.ExecutorHint;
import com.belsanex.framework.tx.ISavepointManager;
import com.belsanex.framework.tx.ITxObject;
import com.belsanex.framework.tx.IsolationLevel;
import com.belsanex.framework.tx.TxDefinition;
import com.belsanex.framework.tx.TxException;

import java.sql.SQLException;
import java.sql.Savepoint;

public class MyBatisTx implements ISavepointManager, ITxObject{
	private MyBatisTxSqlSession sqlSession;
	/**
	 * The transaction that was current on this thread when this one began. MyBatisTxManager makes
	 * it current again when this one ends.
	 */
	private MyBatisTx lastTx;
	
	private TxDefinition definition;
	
	private boolean isRollbackGlobally;
	private boolean isRollbackLocally;
	private boolean isCompleted;
	/**
	 * The connection's own isolation level while this transaction has set another, else -1.
	 */
	private int previousIsolation = -1;
	
	public MyBatisTx(TxDefinition definition) {
		this.definition = definition;
	}
	
	public void setSqlSession(MyBatisTxSqlSession conn) throws SQLException {
		this.sqlSession = conn;
		prepareTransaction(conn, definition);
	}
	public ExecutorHint getExecutorHint() {
		return definition==null?null:definition.getExecutorHint();
	}
	public String getCluster(){
		return definition==null?null:definition.getCluster();
	}
	/**
	 * Without a definition the partition is -1, which MyBatisSqlSessionFactory maps to the first
	 * factory of the cluster.
	 */
	public int getPartition() {
		return definition==null?-1:definition.getPartition();
	}

	public void prepareTransaction(MyBatisTxSqlSession conn, TxDefinition definition) throws SQLException {
		// NOT_SUPPORTS and NEVER run in auto-commit mode with no isolation change. Every other
		// propagation turns auto-commit off. For an explicit isolation level other than DEFAULT,
		// it first saves the connection's current level so restoreTransaction can return to it.
		switch (definition.getPropagation()){
		case NOT_SUPPORTS:
		case NEVER:
			conn.setAutoCommitImpl(true);
			break;
		default:
			conn.setAutoCommitImpl(false);
			if (definition.getIsolationLevel()!=null && !definition.getIsolationLevel().equals(IsolationLevel.DEFAULT)) {
				previousIsolation = conn.getConnection().getTransactionIsolation();
				conn.setTransactionIsolationImpl(IsolationLevel.getJDBCIsolationLevel(definition.getIsolationLevel()));
			}
			break;
		}
		// Read-only is switched on here and off again by restoreTransaction.
		if (definition.isReadOnly())
			conn.setReadOnlyImpl(true);
	}

	/**
	 * Undoes prepareTransaction's read-only and isolation settings once the transaction is over,
	 * so that they do not reach the next user of the pooled connection.
	 */
	public void restoreTransaction(MyBatisTxSqlSession conn) throws SQLException {
		if (definition.isReadOnly())
			conn.setReadOnlyImpl(false);
		if (previousIsolation >= 0)
			conn.setTransactionIsolationImpl(previousIsolation);
	}
	
	public MyBatisTxSqlSession getSqlSession() {
		return sqlSession;
	}

	@Override
	public Object createSavepoint() throws TxException {
		try {
			return sqlSession.setSavepointImpl();
		} catch (SQLException e) {
			throw new TxException(e);
		}
	}

	@Override
	public void releaseSavepoint(Object savepoint) throws TxException {
		try {
			// The argument must be a Savepoint as returned by createSavepoint, otherwise the cast
			// throws ClassCastException.
			sqlSession.releaseSavepointImpl((Savepoint) savepoint);
		} catch (SQLException e) {
			throw new TxException(e);
		}
	}

	@Override
	public void rollbackToSavepoint(Object savepoint) throws TxException {
		try {
			sqlSession.rollbackToSavepointImpl((Savepoint) savepoint);
		} catch (SQLException e) {
			throw new TxException(e);
		}
	}

	public MyBatisTx getLastTx() {
		return lastTx;
	}

	public void setLastTx(MyBatisTx lastTx) {
		this.lastTx = lastTx;
	}

	@Override
	public boolean isRollbackLocally() {
		return isRollbackLocally;
	}

	@Override
	public boolean isRollbackGlobally() {
		return isRollbackGlobally;
	}

	@Override
	public void setRollback(boolean globally) {
		// The flags only ever turn on, and global and local rollback requests are kept separate.
		if (globally) isRollbackGlobally = true;
		else isRollbackLocally = true;
	}

	@Override
	public boolean isCompleted() {
		return isCompleted;
	}

	@Override
	public void setCompleted() {
		isCompleted = true;
	}
	
}

/*
 * Tracks the current MyBatisTx per thread as a stack linked through lastTx. doBegin pushes a new
 * transaction that has no session yet. doResume restores and closes the finished transaction's
 * session and pops back to the previous transaction. Commit and rollback act only on the thread's
 * current transaction, and only when it has a session with auto-commit off.
 */
package com.belsanex.framework.mybatis;

import com.belsanex.framework.tx.AbstractTxManager;
import com.belsanex.framework.tx.DefaultTx;
import com.belsanex.framework.tx.ITxObject;
import com.belsanex.framework.tx.TxDefinition;
import com.belsanex.framework.tx.TxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyBatisTxManager extends AbstractTxManager {
	private ThreadLocal<MyBatisTx> currentTx = new ThreadLocal<MyBatisTx>();
	private static Logger logger = LoggerFactory.getLogger(MyBatisTxManager.class); 
	
	@Override
	public ITxObject getCurrentTxImpl() {
		return currentTx.get();
	}
	
	@Override
	public void doBegin(Object lastTxImpl, TxDefinition definition) {
		MyBatisTx lastTx = (MyBatisTx) lastTxImpl;
		MyBatisTx tx = new MyBatisTx(definition);
		tx.setLastTx(lastTx);
		currentTx.set(tx);
	}

	@Override
	public void doCommit(DefaultTx _tx) throws TxException {
		if (logger.isDebugEnabled()) logger.debug("call doCommit");
		MyBatisTx tx = currentTx.get();
		// The transaction passed in must be the thread's current one, otherwise TxException is
		// thrown. A transaction that never got a session has nothing to commit.
		if (tx!=_tx.getImpl()) throw new TxException();
		try {
			MyBatisTxSqlSession conn = tx.getSqlSession();
			if (conn==null) return;
			
			if (!conn.getAutoCommitImpl()){
				if (logger.isDebugEnabled()) logger.debug("call real commit");
				conn.commitImpl(true);
			}
		} catch (Exception e) {
			throw new TxException(e);
		}
	}

	@Override
	public void doRollback(DefaultTx _tx) throws TxException {
		if (logger.isDebugEnabled()) logger.debug("call doRollback");
		MyBatisTx tx = currentTx.get();
		// Same checks as doCommit. Auto-commit sessions (NOT_SUPPORTS or NEVER) have nothing to
		// roll back.
		if (tx!=_tx.getImpl()) throw new TxException();
		try {
			MyBatisTxSqlSession conn = tx.getSqlSession();
			if (conn==null) return;
			if (!conn.getAutoCommitImpl())  {
				if (logger.isDebugEnabled()) logger.debug("call real rollback");
				conn.rollbackImpl(true);
			}
		} catch (Exception e) {
			throw new TxException(e);
		}
	}

	@Override
	public Object doSuspend(Object tx) {
		return null;
	}

	@Override
	public void doResume(Object _tx, Object suspendedData) throws TxException {
		MyBatisTx tx = (MyBatisTx) _tx;
		if (tx==null) {
			currentTx.set(null);
			return;
		}
		MyBatisTxSqlSession conn = tx.getSqlSession();
		if (conn!=null) {
			// The session is closed even if restoring its settings fails. On any failure the
			// previous transaction is still made current before the exception is rethrown.
			try {
				try {
					tx.restoreTransaction(conn);
				} finally {
					conn.closeImpl();
				}
			} catch (Exception e) {
				MyBatisTx lastTx = tx.getLastTx();
				currentTx.set(lastTx);
				throw new TxException(e);
			}
		}
		MyBatisTx lastTx = tx.getLastTx();
		currentTx.set(lastTx);
	}

	@Override
	public boolean isTransactionValid(Object _tx) throws TxException {
		MyBatisTx tx = (MyBatisTx) _tx;
		// A missing transaction is invalid. One with no session yet is valid, and one whose
		// session runs in auto-commit mode is not.
		try {
			if (tx==null) return false;
			if (tx.getSqlSession()==null) return true;
			if (tx.getSqlSession()!=null && tx.getSqlSession().getAutoCommitImpl()) return false;
			else return true;
		} catch (Exception e) {
			throw new TxException(e);
		} 
	}

}

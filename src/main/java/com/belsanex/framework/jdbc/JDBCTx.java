package com.belsanex.framework.jdbc;

import com.belsanex.framework.tx.ISavepointManager;
import com.belsanex.framework.tx.ITxObject;
import com.belsanex.framework.tx.IsolationLevel;
import com.belsanex.framework.tx.Propagation;
import com.belsanex.framework.tx.TxDefinition;
import com.belsanex.framework.tx.TxException;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Transaction state bound to one JDBCTxConnection; the savepoint methods need setConnection to
 * have been called first.
 */
public class JDBCTx implements ISavepointManager, ITxObject {
	private JDBCTxConnection connection;
	private JDBCTx lastTx;
	private TxDefinition definition;
	private boolean isRollbackGlobally;
	private boolean isRollbackLocally;
	private boolean isCompleted;
	public JDBCTx(TxDefinition definition) {
		this.definition = definition;
	}
	public void setConnection(JDBCTxConnection conn) throws SQLException {
		this.connection = conn;
		prepareTransaction(conn, definition);
	}
	
	public void prepareTransaction(JDBCTxConnection conn, TxDefinition definition) throws SQLException {
		// NOT_SUPPORTS and NEVER run in autocommit, so each statement commits alone; every other
		// propagation opens a manual transaction.
		switch (definition.getPropagation()) {
		case NOT_SUPPORTS:
		case NEVER:
			conn.getImpl().setAutoCommit(true);
			break;
		default:
			conn.getImpl().setAutoCommit(false);
			// A null or DEFAULT isolation level keeps the driver's own level.
			if (definition.getIsolationLevel()!=null && !definition.getIsolationLevel().equals(IsolationLevel.DEFAULT)) {
				conn.getImpl().setTransactionIsolation(IsolationLevel.getJDBCIsolationLevel(definition.getIsolationLevel()));
			}
			break;
		}
		// Read-only is only ever switched on here, never reset to false.
		if (definition.isReadOnly()) {
			conn.getImpl().setReadOnly(true);
		}
	}
	public JDBCTxConnection getConnection() {
		return connection;
	}
	@Override
	public Object createSavepoint() throws TxException {
		try {
			return this.connection.getImpl().setSavepoint();
		} catch (SQLException e) {
			throw new TxException(e);
		}
	}
	@Override
	public void releaseSavepoint(Object savepoint) throws TxException {
		try {
			this.connection.getImpl().releaseSavepoint((Savepoint)savepoint);
		} catch (SQLException e) {
			throw new TxException(e);
		}
		
	}
	@Override
	public void rollbackToSavepoint(Object savepoint) throws TxException {
		try {
			this.connection.getImpl().rollback((Savepoint)savepoint);
		} catch (SQLException e) {
			throw new TxException(e);
		}
	}
	public JDBCTx getLastTx() {
		return lastTx;
	}
	public void setLastTx(JDBCTx lastTx) {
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
		// Global and local rollback flags are independent and, once set, never cleared.
		if (globally) {
			isRollbackGlobally = true;
		}
		else {
			isRollbackLocally = true;
		}
		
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

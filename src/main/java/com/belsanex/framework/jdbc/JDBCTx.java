/*
 * Represents one JDBC transaction tied to a single JDBCTxConnection. setConnection applies the
 * TxDefinition's auto-commit, isolation and read-only settings, and restoreTransaction undoes the
 * isolation and read-only settings afterwards. Savepoint calls go straight to the underlying
 * connection, so setConnection must come first. Rollback and completion flags, once set, stay set
 * for the object's life.
 */
package com.belsanex.framework.jdbc;

import com.belsanex.framework.tx.ISavepointManager;
import com.belsanex.framework.tx.ITxObject;
import com.belsanex.framework.tx.IsolationLevel;
import com.belsanex.framework.tx.Propagation;
import com.belsanex.framework.tx.TxDefinition;
import com.belsanex.framework.tx.TxException;

import java.sql.SQLException;
import java.sql.Savepoint;

public class JDBCTx implements ISavepointManager, ITxObject {
	private JDBCTxConnection connection;
	private JDBCTx lastTx;
	private TxDefinition definition;
	private boolean isRollbackGlobally;
	private boolean isRollbackLocally;
	private boolean isCompleted;
	/**
	 * The connection's own isolation level while this transaction has set another, else -1.
	 */
	private int previousIsolation = -1;
	public JDBCTx(TxDefinition definition) {
		this.definition = definition;
	}
	public void setConnection(JDBCTxConnection conn) throws SQLException {
		this.connection = conn;
		prepareTransaction(conn, definition);
	}
	
	public void prepareTransaction(JDBCTxConnection conn, TxDefinition definition) throws SQLException {
		// NOT_SUPPORTS and NEVER run in auto-commit, so each statement commits on its own. Every
		// other propagation turns auto-commit off so that work stays open until commit or
		// rollback. Isolation is changed only in that branch.
		switch (definition.getPropagation()) {
		case NOT_SUPPORTS:
		case NEVER:
			conn.getImpl().setAutoCommit(true);
			break;
		default:
			conn.getImpl().setAutoCommit(false);
			// A null or DEFAULT isolation leaves the connection unchanged. Example: a connection
			// at read-committed with a serializable definition stores read-committed's JDBC
			// constant in previousIsolation.
			if (definition.getIsolationLevel()!=null && !definition.getIsolationLevel().equals(IsolationLevel.DEFAULT)) {
				previousIsolation = conn.getImpl().getTransactionIsolation();
				conn.getImpl().setTransactionIsolation(IsolationLevel.getJDBCIsolationLevel(definition.getIsolationLevel()));
			}
			break;
		}
		// Read-only is switched on here and off again by restoreTransaction.
		if (definition.isReadOnly()) {
			conn.getImpl().setReadOnly(true);
		}
	}

	/**
	 * Undoes prepareTransaction's read-only and isolation settings once the transaction is over,
	 * so that they do not reach the next user of the pooled connection.
	 */
	public void restoreTransaction(JDBCTxConnection conn) throws SQLException {
		if (definition.isReadOnly()) {
			conn.getImpl().setReadOnly(false);
		}
		// JDBC isolation constants are never negative, so -1 reliably means the isolation was
		// never changed.
		if (previousIsolation >= 0) {
			conn.getImpl().setTransactionIsolation(previousIsolation);
		}
	}
	public JDBCTxConnection getConnection() {
		return connection;
	}
	@Override
	public Object createSavepoint() throws TxException {
		try {
			// JDBC refuses savepoints in auto-commit mode, so NOT_SUPPORTS and NEVER transactions
			// end up here with a TxException.
			return this.connection.getImpl().setSavepoint();
		} catch (SQLException e) {
			throw new TxException(e);
		}
	}
	@Override
	public void releaseSavepoint(Object savepoint) throws TxException {
		try {
			// The argument must be the object returned by createSavepoint; any other type fails
			// the cast.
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
		// A global rollback flag leaves the local flag untouched, and the reverse is also true.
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

/*
 * Hands out connections and reuses the one already bound to the current transaction when the
 * transaction manager has one. Otherwise it takes a pooled connection from the connection manager
 * and wraps it in a JDBCTxConnection. If a transaction is active but has no connection yet, it
 * binds the wrapper to it, which also applies that transaction's settings. setConnectionManager
 * must be called before getConnection.
 */
package com.belsanex.framework.jdbc;

import com.belsanex.framework.am.annotation.Destroy;
import com.belsanex.framework.am.annotation.Init;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 
 * 这个类并不真正的维护连接池，而只是封装了连接池和事务管理器
 * 
 *
 */
public class JDBCConnectionFactory {
	private JDBCTxManager manager;
	private JDBCConnectionManager connectionManager;
	
	@Init
	public void init() throws Exception {
	}

	@Destroy
	public void destroy() {
	
		
	}
	
	public void setTxManager(JDBCTxManager manager) {
		this.manager = manager;
	}
	
	public Connection getConnection() throws SQLException {
		JDBCTxConnection conn = null;
		JDBCTx tx = null;
		if (manager != null) {
			tx = (JDBCTx)manager.getCurrentTxImpl();
			if (tx != null) {
				conn = tx.getConnection();
			}
		}
		if (conn == null) {
			// This call may block while the pool is at its limit.
			Connection rawConn = connectionManager.getConnection();
			conn = new JDBCTxConnection(rawConn, manager);
			// Binding here makes later calls in the same transaction return this same wrapper.
			if (tx != null) {
				tx.setConnection(conn);
			}
		}
		return conn;
	}

	public JDBCConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public void setConnectionManager(JDBCConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
	
	

}

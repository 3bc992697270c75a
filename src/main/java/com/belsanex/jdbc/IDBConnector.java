/*
 * Factory of new JDBC connections for DBConnectionManager's pool.
 */
package com.belsanex.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IDBConnector {
	public Connection createConnection()throws SQLException;
}

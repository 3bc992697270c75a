/*
 * Opens one new raw JDBC connection; JDBCConnectionManager calls it to grow its pool.
 */
package com.belsanex.framework.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface IJDBCConnector {
	Connection createConnection() throws SQLException;
}

/*
 * Per-type hook taking a cached statement helper with a ResultSet or PreparedStatement;
 * JDBCHelperBatchStmt calls the statement form for each batched row.
 */
package com.belsanex.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface IJDBCObjectAccessHelper<T> {
	public void setFieldsToObject(JDBCHelperCachedStmt cstmt,ResultSet rs,T obj)throws SQLException;
	public void getFieldsFromObject(JDBCHelperCachedStmt cstmt,PreparedStatement stmt,T obj)throws SQLException;
	
}

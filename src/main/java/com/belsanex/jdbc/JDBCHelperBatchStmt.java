/*
 * Queues objects of T into one JDBC batch on a prepared statement. insertOne and updateOne bind
 * fields through cstmt, then condition values when cstmt has them, then the optional extra
 * accessor, and add the batch. The public fields must be set before use. finish runs the batch and
 * can commit.
 */
package com.belsanex.jdbc;

import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JDBCHelperBatchStmt<T> {
	public CachedDBConnection connection;
	public JDBCHelperCachedStmt cstmt;
	public PreparedStatement stmt;
	public IJDBCObjectAccessHelper<T> extAccessor;
	public void insertOne(T obj)throws SQLException{
			cstmt.setFieldsToPreparedStatement(connection, stmt, obj);
			if(cstmt.conditionValues != null){
			  cstmt.setCondition(connection, stmt, obj);
			}
			if(extAccessor != null){
				extAccessor.getFieldsFromObject(cstmt, stmt, obj);
			}
			stmt.addBatch();
	}
	public void updateOne(T obj)throws SQLException{
		cstmt.setFieldsToPreparedStatement(connection, stmt, obj);
		if(cstmt.conditionValues != null){
		  cstmt.setCondition(connection, stmt, obj);
		}
		if(extAccessor != null){
			extAccessor.getFieldsFromObject(cstmt, stmt, obj);
		}
		stmt.addBatch();
	}
	public void finish() throws SQLException{
		finish(false);
	}
	public void finish(boolean commit) throws SQLException{
		try{
			stmt.executeBatch();
		}
		catch(BatchUpdateException e){
			// On failure the cached statement for this SQL is closed, so the next lookup prepares
			// a new one; the chained cause is printed before rethrowing.
			connection.closePreparedStatment(cstmt.getExecString());
			if(e.getNextException() != null)
				e.getNextException().printStackTrace();
			throw e;
		}
		catch(SQLException e){
			connection.closePreparedStatment(cstmt.getExecString());
			throw e;
		}
		if(commit)
		    connection.commit();
	}
}

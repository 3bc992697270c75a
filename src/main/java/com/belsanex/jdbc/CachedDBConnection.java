/*
 * Wraps one JDBC connection from DBConnectionManager and caches its prepared statements by SQL
 * text, with in-use, pending-commit and error flags and a creation time. Statements can be looked
 * up only while the wrapper is marked in use. The first update statement switches off autocommit,
 * so later statements share one transaction until commit() or close(). When the connection is
 * missing or flagged as errored, a lookup has the manager replace it and then prepares the
 * statement again.
 */
package com.belsanex.jdbc;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class CachedDBConnection {

	private static final String KEYS_PREFIX = "\0";
	DBConnectionManager iManager;
	Connection iConnection;
	/**
	 * Statement cache keyed by SQL text or prefixed SQL text; disposal closes and empties it, and
	 * its lock also guards connection swaps.
	 */
	Map<String, PreparedStatement> iPreparedStmtHash = new HashMap<String, PreparedStatement>();
	boolean bInUse;
	boolean bNeedCommit;
	/**
	 * Set when closing a statement, turning off autocommit or committing on close fails; the next
	 * lookup then rebuilds the connection, and the manager disposes an errored wrapper when it is
	 * returned or checked for timeout.
	 */
	boolean bError;
	Logger iLogger;
	long iCreatedTime;
	public void setCreationTime(long ts){
		iCreatedTime = ts;
	}
	public boolean hasError(){
		return bError;
	}
	public long getCreationTime(){
		return iCreatedTime;
	}
	
	private PreparedStatement getPreparedStatment(String strStmt)
			throws SQLException {
		return getPreparedStatment(strStmt, false);
	}

	private PreparedStatement getPreparedStatment(String strStmt,
			boolean autoGenerateKeys) throws SQLException {
		if (isInUse() == false) {
			throw new SQLException("NOT IN USE!");
		}

		// A statement prepared to return generated keys is cached under KEYS_PREFIX, apart from the
		// plain one.
		String key = autoGenerateKeys ? KEYS_PREFIX + strStmt : strStmt;
		PreparedStatement stmt = iPreparedStmtHash.get(key);

		if (iConnection == null) {
			iPreparedStmtHash.clear();
			stmt = null;
		}

		// With bError set, even a cached statement is ignored; recreation disposes the old
		// connection, which also empties the cache and clears bError.
		if (stmt == null || bError) {
			if(iConnection == null || bError)
			  iManager.recreateDBConnection(this);
			synchronized (iPreparedStmtHash) {
				try {
					if (autoGenerateKeys)
						stmt = iConnection.prepareStatement(strStmt,
								Statement.RETURN_GENERATED_KEYS);
					else
						stmt = iConnection.prepareStatement(strStmt);
				} catch (SQLException e) {
					// One retry: the connection is rebuilt and the statement prepared again; a
					// second SQLException reaches the caller and nothing is cached.
					iManager.recreateDBConnection(this);
					if (autoGenerateKeys)
						stmt = iConnection.prepareStatement(strStmt,
								Statement.RETURN_GENERATED_KEYS);
					else
						stmt = iConnection.prepareStatement(strStmt);
				}
				iPreparedStmtHash.put(key, stmt);
			}
		}
		return stmt;
	}

	public PreparedStatement getPreparedStatmentForQuery(String strStmt)
			throws SQLException {
		PreparedStatement stmt = getPreparedStatment(strStmt);
		return stmt;
	}

	/**
	 * Removes and closes both cached variants of the SQL, plain and generated-keys; a close
	 * failure flags the connection so the next lookup rebuilds it.
	 */
	public void closePreparedStatment(String strStmt) {
		for (String key : new String[] { strStmt, KEYS_PREFIX + strStmt }) {
			PreparedStatement stmt = iPreparedStmtHash.remove(key);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					bError = true;
				}
			}
		}
	}

	public PreparedStatement getPreparedStatmentForUpdate(String strStmt)
			throws SQLException {
		return getPreparedStatmentForUpdate(strStmt, false);
	}

	public PreparedStatement getPreparedStatmentForUpdate(String strStmt,
			boolean autoGenerateKeys) throws SQLException {
		PreparedStatement stmt = getPreparedStatment(strStmt, autoGenerateKeys);
		// Only the first update statement of a transaction changes autocommit; if that fails, the
		// flag is reset and bError set, so the next lookup recreates the connection and the next
		// update call tries again.
		if (bNeedCommit == false) {
			bNeedCommit = true;
			try {
				iConnection.setAutoCommit(false);
			} catch (SQLException e) {
				bError = true;
				bNeedCommit = false;
			}
		}
		return stmt;
	}

	/**
	 * A null array becomes an empty SQL array; for example {3, 5} is boxed to Integer {3, 5} and
	 * passed on as an integer array.
	 */
	public Array createIntArray(int[] array) throws SQLException {
		Integer[] arr;
		if (array != null) {
			arr = new Integer[array.length];
			for (int i = 0; i < array.length; i++)
				arr[i] = new Integer(array[i]);
		} else {
			arr = new Integer[0];
		}
		return createIntArray(arr);
	}

	public Array createIntArray(Integer[] array) throws SQLException {
		return iConnection.createArrayOf("integer", array);
	}

	public Array createLongArray(long[] array) throws SQLException {
		Long[] arr;
		if (array != null) {
			arr = new Long[array.length];
			for (int i = 0; i < array.length; i++)
				arr[i] = new Long(array[i]);
		} else {
			arr = new Long[0];
		}
		return createLongArray(arr);
	}

	public Array createLongArray(Long[] array) throws SQLException {
		return iConnection.createArrayOf("bigint", array);
	}

	public Array createStringArray(String[] array) throws SQLException {
		if (array == null)
			array = new String[0];
		return iConnection.createArrayOf("text", array);
	}

	public Array createStringArray(Collection<String> arr) throws SQLException {
		String[] array;
		if (arr == null)
			array = new String[0];
		else
			array = arr.toArray(new String[arr.size()]);
		return iConnection.createArrayOf("text", array);
	}

	/**
	 * Commit failures are logged and mark the connection as errored. The connection always goes
	 * back to the manager.
	 */
	public void close() {
		try {
			commit();
		} catch (SQLException e) {
			bError = true;
			if (iLogger != null)
				iLogger.error("Commit failed on close, pending changes were lost", e);
		}
		iManager.closeConnection(this);
	}

	/**
	 * Closes every cached statement, ignoring each failure, then the connection, and resets the
	 * flags; with no connection it does nothing, so a second call is harmless, and the in-use flag
	 * is left unchanged.
	 */
	void doDispose() {
		synchronized (iPreparedStmtHash) {
			if (iConnection != null) {
				try {
					 for(Map.Entry<String, PreparedStatement> e :
						 iPreparedStmtHash.entrySet()){
						 try{ e.getValue().close(); }catch(SQLException e1){}
					 }
					 iConnection.close();	
				} catch (SQLException e) {

				}
				iConnection = null;
				iPreparedStmtHash.clear();
				bError = false;
				bNeedCommit = false;
			}
		}
	}

	public DBConnectionManager getManager() {
		return iManager;
	}

	public void setManager(DBConnectionManager mgr) {
		iManager = mgr;
		iLogger = mgr.getLogger();
	}

	public Connection getConnection() {
		return iConnection;
	}

	public void setConnection(Connection conn) {
		synchronized (iPreparedStmtHash) {
			iConnection = conn;
			bError = false;
			bNeedCommit = false;
		}
	}

	public void setInUse(boolean inUse) {
		this.bInUse = inUse;
	}

	public boolean isInUse() {
		return bInUse;
	}

	public boolean ifNeedCommit() {
		return bNeedCommit;
	}

	public void rollback() throws SQLException {
		iConnection.rollback();
	}

	/**
	 * Does nothing unless an update statement was requested; the flag is cleared before
	 * committing, so if commit throws, a later commit() or close() does not try again, and on
	 * success autocommit is switched back on.
	 */
	public void commit() throws SQLException {
		if (ifNeedCommit()) {
			bNeedCommit = false;
			iConnection.commit();
			iConnection.setAutoCommit(true);
		}
	}
}

package com.belsanex.framework.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class CachedJDBCConnection implements Connection {

	JDBCConnectionManager manager;	
	Connection impl;
	boolean inUse;
	boolean hasError;
	boolean inTransaction;
	boolean lockConnection;
	boolean autoCommit = true;
	long createdTime;	
	Object lock = new Object();

	public Connection getImpl() {
		return impl;
	}

	
	public void setCreationTime(long ts){
		createdTime = ts;
	}
	public boolean hasError() {
		return hasError;
	}
	public long getCreationTime() {
		return createdTime;
	}
	
	/**
	 * Hands this connection back to its manager as a new one is: in auto-commit, with what was
	 * left uncommitted rolled back.
	 */
	public void close() throws SQLException {
		lockConnection = false;
		inTransaction = false;
		if (!autoCommit && impl != null){
			try{
				impl.rollback();
				impl.setAutoCommit(true);
			}catch(SQLException ex){
				hasError = true;
			}
		}
		autoCommit = true;
		manager.closeConnection(this);
	}
	
	void doDispose(){
		synchronized(lock){
			if (impl != null){
				try{
					impl.close();
				}catch(SQLException ex){
				}
				impl = null;
				hasError = false;
			}
		}		
	}
	
	public JDBCConnectionManager getManager() {
		return manager;
	}
	public void setManager(JDBCConnectionManager manager) {
		this.manager = manager;
	}
	public void setConnection(Connection conn){
		synchronized(lock){
			impl = conn;
			hasError = false;
		}
	}
	public void setInUse(boolean inUse){
		this.inUse = inUse;
	}	
	public boolean isInUse(){
		return inUse;
	}
	
	protected void prepareConnection() throws SQLException{
		if (impl == null || impl.isClosed())
			if (!inTransaction && !lockConnection){
				manager.recreateDBConnection(this);
				if (impl != null) 
					impl.setAutoCommit(autoCommit);
			}
	}
	protected void prepareConnectionForStmt() throws SQLException{	
		prepareConnection();
		inTransaction = !autoCommit;
	}
	/**
	 * @see java.sql.Connection#isWrapperFor(java.lang.Class)
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		prepareConnection();
		try{
			return impl.isWrapperFor(iface);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * @see java.sql.Connection#unwrap(java.lang.Class)
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		prepareConnection();
		try{
			return impl.unwrap(iface);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}	
	/**
	 * Clears all warnings reported for this Connection object. After a call to this method, the method getWarnings returns null until a new warning is reported for this Connection object.
	 */
	public void clearWarnings() throws SQLException {
		prepareConnection();
		try{
			impl.clearWarnings();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}		
	}
	/**
	 * Commits all changes made since the previous commit/rollback.
	 */
	public void commit() throws SQLException {
		prepareConnectionForStmt();
		try{
			impl.commit();
			inTransaction = false;
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * <p>Constructs an object that implements the <code>Array</code> 
	 * interface.</p>
	 * 
	 * @param typeName the SQL type name of the array the driver creates the new ARRAY 
	 * 					object's element type	        	      	    
	 * @param elements the elements that populate the new array object
	 * @return an object representing an SQL ARRAY value new ARRAY object
	 * @exception SQLException if a database error occurs
	 */
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		prepareConnection();
		try{
			lockConnection = true;
			return impl.createArrayOf(typeName, elements);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}		
	/**
	 * Constructs an object that implements the Blob interface. The object returned initially contains an empty contents and a length of 0. 
	 * 
	 * @return A Blob object that maps to an empty BLOB in the database.
	 * @throws SQLException if the creation of a Blob object failed.
	 */
	public Blob createBlob() throws SQLException {
		prepareConnection();
		try{
			lockConnection = true;
			return impl.createBlob();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}	
	/**
	 * Constructs an object that implements the Clob interface. The object returned initially contains an empty contents and a length of 0. 
	 * 
	 * @return A Clob object that maps to an empty CLOB in the database.
	 * @throws SQLException if the creation of a Clob object failed.
	 */	
	public Clob createClob() throws SQLException {
		prepareConnection();
		try{
			lockConnection = true;
			return impl.createClob();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Constructs an object that implements the NClob interface. The object returned initially contains an empty contents and a length of 0. 
	 * 
	 * @return A NClob object that maps to an empty NCLOB in the database.
	 * @throws SQLException if the creation of a NClob object failed.
	 */	
	public NClob createNClob() throws SQLException {
		prepareConnection();
		try{
			lockConnection = true;
			return impl.createNClob();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Constructs an object that implements the SQLXML interface. The object returned initially contains a null XML object.
	 * 
	 * @return A SQLXML object that maps to an empty SQLXML in the database.
	 * @throws SQLException if the creation of a SQLXML object failed.
	 */	
	public SQLXML createSQLXML() throws SQLException {
		prepareConnection();
		try{
			lockConnection = true;
			return impl.createSQLXML();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}	
	/**
	 * Creates a Statement object for sending SQL statements to the database. 
	 * 
	 * @return A new Statement object. 
	 * @throws SQLException if a database access error occurs.
	 */
	public Statement createStatement() throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.createStatement();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Creates a Statement object that will generate ResultSet objects with the given type and concurrency Statement. 
	 * 
	 * @param resultSetType one of the ResultSet constants which indicates a result set type. 
	 * @param resultSetConcurrencyone of the ResultSet constants which indicates a concurrency type. 
	 * @return A new Statement object that will generate ResultSet objects with the given type and concurrency. 
	 * @throws SQLException if a database access error occurs orthe given parameters are not ResultSet constants indicating type and concurrency. 
	 * @throws SQLFeatureNotSupportedExceptionif the JDBC driver does not support this method.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.createStatement(resultSetType, resultSetConcurrency);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Creates a Statement object that will generate ResultSet objects with the given type, 
	 * concurrency, and holdability. This method is the same as the createStatement method above, 
	 * but it allows the default result set type, concurrency, and holdability to be overridden. 
	 * 
	 * @param resultSetType one of the ResultSet constants which indicates a result set type. 
	 * @param resultSetConcurrency one of the ResultSet constants which indicates a concurrency type. 
	 * @param resultSetHoldability one of the ResultSet constants which indicates a holdability for
	 * 							   ResultSet objects (cursors). 
	 * @return A new Statement object that will generate ResultSet objects with the given type 
	 * 		   concurrency, and holdability. 
	 * @throws SQLException if a database access error occurs orthe given parameters are not 
	 * 						ResultSet constants indicating type, concurrency, and holdability. 
	 * @throws SQLFeatureNotSupportedException if the JDBC driver does not support this method
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Factory method for creating Struct objects. 
	 * 
	 * @param typeNamethe SQL type name of the SQL structured type that this Struct object maps to.
	 * 	  			 	  The driver, at its discretion, may ignore this request and simply return 
	 *                    an object that implements the Struct interface.
	 * @param attributesthe attributes that populate the returned object
	 * @return a Struct object that maps to the given SQL type and is populated with the given attributes 
	 * @throws SQLException if a database error occurs
	 * @throws SQLFeatureNotSupportedException if the JDBC driver does not support this data type
	 */
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		prepareConnection();
		try{
			return impl.createStruct(typeName, attributes);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}	
	/**
	 * Retrieves the current auto-commit mode for this Connection object.
	 * 
	 * @return the current state of this Connection object's auto-commit mode
	 * @throws SQLException if a database access error occurs
	 */
	public boolean getAutoCommit() throws SQLException {
		prepareConnection();
		try{
			return impl.getAutoCommit();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Retrieves this Connection object's current catalog name. 
	 * 
	 * @return the current catalog name or null if there is none 
	 * @throws SQLException if a database access error occurs
	 */
	public String getCatalog() throws SQLException {
		prepareConnection();
		try{
			return impl.getCatalog();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Returns a list containing the name and current value of each client info property supported by the driver. 
	 * 
	 * @return A Properties object that contains the name and current value of each of the client info properties supported by the driver. 
	 * @throws SQLException if a database access error occurs
	 */	
	public Properties getClientInfo() throws SQLException {
		prepareConnection();
		try{
			return impl.getClientInfo();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Returns the value of the client info property specified by name. 
	 * 
	 * @param name - The name of the client info property to retrieve 
	 * @return The value of the client info property specified
	 * @throws SQLException if a database access error occurs
	 */	
	public String getClientInfo(String name) throws SQLException {
		prepareConnection();
		try{
			return impl.getClientInfo(name);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}	
	/**
	 * Retrieves the current holdability of ResultSet objects created using this Connection object. 
	 * 
	 * @return the holdability, one of ResultSet.HOLD_CURSORS_OVER_COMMIT or ResultSet.CLOSE_CURSORS_AT_COMMIT 
	 * @throws SQLException if a database access occurs
	 */
	public int getHoldability() throws SQLException {
		prepareConnection();
		try{
			return impl.getHoldability();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Retrieves a DatabaseMetaData object that contains metadata about the database 
	 * this Connection object is connected to. 
	 * 
	 * @return a DatabaseMetaData object for this Connection object 
	 * @throws SQLException if a database access error occurs
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		prepareConnection();
		try{
			return impl.getMetaData();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}	
	/**
	 * Retrieves this Connection object's current transaction isolation level. 
	 * 
	 * @return the current transaction isolation level, which will be one of the 
	 * 		   following constants:</p> <ul><li>Connection.TRANSACTION_READ_UNCOMMITTED,</li>
	 *         <li>Connection.TRANSACTION_READ_COMMITTED,</li><li>Connection.TRANSACTION_REPEATABLE_READ,</li>
	 *         <li>Connection.TRANSACTION_SERIALIZABLE, or</li>
	 * 		   <li>Connection.TRANSACTION_NONE.</li><ul>
	 * @throws SQLException if a database access error occurs
	 */
	public int getTransactionIsolation() throws SQLException {
		prepareConnection();
		try{
			return impl.getTransactionIsolation();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}		
	}
	/**
	 * Retrieves the Map object associated with this Connection object. Unless the application has 
	 * added an entry, the type map returned will be empty. 
	 * 
	 * @return the java.util.Map object associated with this Connection object 
	 * @throws SQLException if a database access error occurs
	 */
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		prepareConnection();
		try{
			return impl.getTypeMap();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}		
	}	
	/**
	 * Retrieves the first warning reported by calls on this Connection object. If a second warning 
	 * was reported on this Connection object, the second warning is chained to the first warning 
	 * and can be retrieved by calling the method getNextWarning on the first warning. Subsequent 
	 * warnings on this Connection object will be chained to the first warning. 
	 * 
	 * @return the first SQLWarning object or null if there are none 
	 * @throws SQLException if a database access error occurs
	 */
	public SQLWarning getWarnings() throws SQLException {
		prepareConnection();
		try{
			return impl.getWarnings();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}		
	}
	/**
	 * Retrieves whether the underlying connection has been closed. 
	 * 
	 * @return true if the underlying connection is closed; false if it is still open 
	 * @throws SQLException if a database access error occurs
	 */
	public boolean isClosed() throws SQLException {
		prepareConnection();
		try{
			return impl.isClosed();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Retrieves whether this Connection object is in read-only mode. 
	 * 
	 * @return true if this Connection object is read-only; false otherwise 
	 * @throws SQLException if a database access error occurs
	 */
	public boolean isReadOnly() throws SQLException {
		prepareConnection();
		try{
			return impl.isReadOnly();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Returns true if the connection has not been closed and is still valid. 
	 * 
	 * @param timeout - The time in seconds to wait for the database operation used 
	 * 					to validate the connection to complete. 
	 * @return  true if the connection is valid, false otherwise
	 */
	public boolean isValid(int timeout) throws SQLException {
		prepareConnection();
		try{
			if (impl != null && impl.isValid(timeout))
				return true;
			return false;
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Converts the given SQL statement into the system's native SQL grammar. A driver may
	 * convert the JDBC SQL grammar into its system's native SQL grammar prior to 
	 * sending it; nativeSQL returns the native form of the statement that the driver would
	 * have sent.
	 * 
	 * @param sql - an SQL statement that may contain one or more '?' parameter markers 
	 * @return the native form of this statement 
	 * @throws SQLException - If a database access error occurs
	 */
	public String nativeSQL(String sql) throws SQLException {
		prepareConnection();
		try{
			return impl.nativeSQL(sql);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * <p> Creates a CallableStatement object for calling database stored procedures. The CallableStatement 
	 * object provides methods for setting up its IN and OUT parameters, and methods for executing 
	 * the call to a stored procedure.</p>
	 * <b>Note:</b> This method is optimized for handling stored procedure call statements. Some drivers may send 
	 * the call statement to the database when the method prepareCall is called; some drivers may 
	 * wait to send the call statement until the method CallableStatement.execute is called.
	 * 
	 * @param sql - an SQL statement that may contain one or more '?' parameter placeholders. Typically this statement specifies a call to a stored procedure. 
	 * @return a new CallableStatement object containing the pre-compiled SQL statement 
	 * @throws SQLException if a database access error occurs
	 */	
	public CallableStatement prepareCall(String sql) throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.prepareCall(sql);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.prepareCall(sql, resultSetType, resultSetConcurrency);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * <p> Creates a CallableStatement object that will generate ResultSet 
	 * objects with the given type and concurrency. This method is the same 
	 * as the prepareCall method above, but it allows the default result set type,
	 * result set concurrency type and holdability to be overridden.</p>
	 * 
	 * @param sql - an SQL statement that may contain one or more '?' parameter placeholders. Typically this statement specifies a call to a stored procedure. 
	 * @param resultSetType - a result set type; one of ResultSet.TYPE_FORWARD_ONLY,
	 * 												   ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE 
	 * @param resultSetConcurrency - a concurrency type; one of ResultSet.CONCUR_READ_ONLY or ResultSet.CONCUR_UPDATABLE
	 * @param resultSetHoldability - one of the following ResultSet constants:</p> <ul><li>ResultSet.HOLD_CURSORS_OVER_COMMIT</li><li>ResultSet.CLOSE_CURSORS_AT_COMMIT</li></ul>
	 * @return a new CallableStatement object containing the pre-compiled SQL statement that will produce ResultSet objects with the given type, concurrency, and holdability 
	 * @throws SQLException if a database access error occurs or the given parameters are not ResultSet constants indicating type, concurrency, and holdability 
	 */	
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}	
	/**
	 * <p>Creates a PreparedStatement object for sending parameterized SQL 
	 * statements to the database.</p><p> A SQL statement with or without IN 
	 * parameters can be pre-compiled and stored in a PreparedStatement object. 
	 * This object can then be used to efficiently execute this statement multiple 
	 * times.</p><b>Note:</b> This method is optimized for handling parametric SQL 
	 * statements that benefit from precompilation. If the driver supports 
	 * precompilation, the method prepareStatement will send the statement to the 
	 * database for precompilation. Some drivers may not support precompilation. 
	 * In this case, the statement may not be sent to the database until the 
	 * PreparedStatement object is executed. This has no direct effect on users; 
	 * however, it does affect which method throws certain SQLExceptions. </p>
	 * Result sets created using the returned PreparedStatement object will by 
	 * default be type TYPE_FORWARD_ONLY and have a concurrency level of CONCUR_READ_ONLY.
	 * 
	 * @param sql - an SQL statement that may contain one or more '?' IN parameter placeholders 
	 * @return a new PreparedStatement object containing the pre-compiled SQL statement 
	 * @throws SQLException if a database access error occurs
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.prepareStatement(sql);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * <p>Creates a default PreparedStatement object that has the capability to 
	 * retrieve auto-generated keys.</p>
	 * 
	 * @param sql - an SQL statement that may contain one or more '?' IN parameter placeholders 
	 * @param autoGeneratedKeys - a flag indicating whether auto-generated keys should be returned; 
	 * 							  one of Statement.RETURN_GENERATED_KEYS or Statement.NO_GENERATED_KEYS 
	 * @return a new PreparedStatement object containing the pre-compiled SQL statement that will have the capability of returning auto-generated keys 
	 * @throws SQLException if a database access error occurs
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.prepareStatement(sql, autoGeneratedKeys);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * <p>Creates a default PreparedStatement object capable of returning the auto-generated 
	 * keys designated by the given array. This array contains the indexes of the columns in the 
	 * target table that contain the auto-generated keys that should be made available. The driver
	 * will ignore the array if the SQL statement is not an INSERT statement, or an SQL 
	 * statement able to return auto-generated keys (the list of such statements is vendor-specific).
	 *  
	 * An SQL statement with or without IN parameters can be pre-compiled and stored in a 
	 * PreparedStatement object. This object can then be used to efficiently execute this 
	 * statement multiple times.</p> <p> <b>Note:</b> This method is optimized for handling 
	 * parametric SQL statements that benefit from precompilation. If the driver supports 
	 * precompilation, the method prepareStatement will send the statement to the database 
	 * for precompilation. Some drivers may not support precompilation. In this case, the 
	 * statement may not be sent to the database until the PreparedStatement object is executed. 
	 * This has no direct effect on users; however, it does affect which method throws certain SQLExceptions. 
	 * </p> <p>Result sets created using the returned PreparedStatement object will by default be 
	 * type TYPE_FORWARD_ONLY and have a concurrency level of CONCUR_READ_ONLY.</p> 
	 * 
	 * @param sql an SQL statement that may contain one or more '?' IN parameter placeholders 
	 * @param columnIndexes - an array of column indexes indicating the columns that should be returned from the inserted row
	 * @return  a new PreparedStatement object, containing the pre-compiled statement, that will have the capability of returning the auto-generated keys designated by the given array of column indexes
	 * @throws SQLException - if a database access error occurs
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.prepareStatement(sql, columnIndexes);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * <p>Creates a default PreparedStatement object capable of returning the auto-generated 
	 * keys designated by the given array. This array contains the names of the columns in 
	 * the target table that contain the auto-generated keys that should be returned. The 
	 * driver will ignore the array if the SQL statement is not an INSERT statement, or an SQL 
	 * statement able to return auto-generated keys (the list of such statements is vendor-specific). 
	 * </p><p>An SQL statement with or without IN parameters can be pre-compiled and stored in a 
	 * PreparedStatement object. This object can then be used to efficiently execute this statement 
	 * multiple times.</p><p><b>Note:</b> This method is optimized for handling parametric SQL statements 
	 * that benefit from precompilation. If the driver supports precompilation, the method prepareStatement 
	 * will send the statement to the database for precompilation. Some drivers may not support precompilation. 
	 * In this case, the statement may not be sent to the database until the PreparedStatement object is executed. 
	 * This has no direct effect on users; however, it does affect which method throws certain SQLExceptions.</p>
	 * 
	 * <p>Result sets created using the returned PreparedStatement object will by default be type 
	 * TYPE_FORWARD_ONLY and have a concurrency level of CONCUR_READ_ONLY. </p>
	 * 
	 * @param sql an SQL statement that may contain one or more '?' IN parameter placeholders 
	 * @param columnNames - an array of column names indicating the columns that should be returned from the inserted row 
	 * @return a new PreparedStatement object, containing the pre-compiled statement, that will have the capability of returning the auto-generated keys designated by the given array of column names
	 * @throws SQLException - if a database access error occurs
	 */	
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.prepareStatement(sql, columnNames);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	
	/**
	 * <p> Creates a PreparedStatement object that will generate ResultSet objects with the given type and concurrency. This method is the same as the prepareStatement method above, but it allows the default result set type and concurrency to be overridden. The holdability of the created result sets can be determined by calling getHoldability.</p>
	 * 
	 * @param sql - an SQL statement that may contain one or more '?' IN parameter placeholders
	 * @param resultSetType - a result set type; one of ResultSet.TYPE_FORWARD_ONLY, 
	 * 										   ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE [default value TYPE_FORWARD_ONLY]
	 * @param resultSetConcurrency - a concurrency type; one of ResultSet.CONCUR_READ_ONLY or ResultSet.CONCUR_UPDATABLE [defalt value CONCUR_READ_ONLY]
	 * @return a new PreparedStatement object containing the pre-compiled SQL statement that will produce ResultSet objects with the given type and concurrency
	 * @throws SQLException if a database access error occurs orthis method is called on a closed connection 
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.prepareStatement(sql, resultSetType, resultSetConcurrency);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * <p>Creates a PreparedStatement object that will generate ResultSet objects with the given type, concurrency, and holdability.</p><p>This method is the same as the prepareStatement method above, but it allows the default result set type, concurrency, and holdability to be overridden.</p>
	 * 
	 * @param sql - an SQL statement that may contain one or more '?' IN parameter placeholders 
	 * @param resultSetType one of the following ResultSet constants:</p> <ul><li>ResultSet.TYPE_FORWARD_ONLY</li><li>ResultSet.TYPE_SCROLL_INSENSITIVE</li><li>ResultSet.TYPE_SCROLL_SENSITIVE</li></ul>
	 * @param resultSetConcurrency One of the following ResultSet constants:</p> <ul><li>ResultSet.CONCUR_READ_ONLY</li><li>ResultSet.CONCUR_UPDATABLE</li></ul>
	 * @param resultSetHoldability - one of the following ResultSet constants:</p> <ul><li>ResultSet.HOLD_CURSORS_OVER_COMMIT</li><li>ResultSet.CLOSE_CURSORS_AT_COMMIT</li></ul>
	 * @return a new PreparedStatement object, containing the pre-compiled SQL statement, that will generate ResultSet objects with the given type, concurrency, and holdability
	 * @throws SQLException if a database access error occurs or the given parameters are not ResultSet constants indicating type, concurrency, and holdability
	 */
	
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		prepareConnectionForStmt();
		try{
			return impl.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}	
	/**
	 * Removes the given Savepoint object from the current transaction. Any reference 
	 * to the savepoint after it have been removed will cause an SQLException to be thrown.
	 * 
	 * @param savepoint - the Savepoint object to be removed 
	 * @throws SQLException - if a database access error occurs or the given Savepoint object is not a valid savepoint in the current transaction
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		prepareConnection();
		try{
			impl.releaseSavepoint(savepoint);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Undoes all changes made in the current transaction and releases any database 
	 * locks currently held by this Connection object. This method should be used 
	 * only when auto-commit mode has been disabled.
	 *
	 * @throws SQLException if a database access error occurs
	 */
	public void rollback() throws SQLException {
		prepareConnection();
		try{
			impl.rollback();
			inTransaction = false;
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * <p>Undoes all changes made after the given Savepoint object was set.</p>
	 * This method should be used only when auto-commit mode has been disabled.
	 * 
	 * @param savepoint the Savepoint object to roll back to 
	 * @throws SQLException - if a database access error occurs, the Savepoint object is no longer valid, or this Connection object is currently in auto-commit mode
	 */	
	public void rollback(Savepoint savepoint) throws SQLException {
		prepareConnection();
		try{
			impl.rollback(savepoint);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * <p>Sets this Connection object's auto-commit mode to the given state. If a connection 
	 * is in auto-commit mode, then all its SQL statements will be executed and committed 
	 * as individual transactions. Otherwise, its SQL statements are grouped into 
	 * transactions that are terminated by a call to either the method commit or the 
	 * method rollback. Disabling auto-commit keeps the underlying connection from being replaced.</p>
	 *  
	 * <p>The commit occurs when the statement completes. 
	 * The time when the statement completes depends on the type of SQL Statement: </p>
	 * <ul><li>For DML statements, such as Insert, Update or Delete, and DDL statements, the statement is complete as soon as it has finished executing.</li><li>For Select statements, the statement is complete when the associated result set is closed.</li><li>For CallableStatement objects or for statements that return multiple results, the statement is complete when all of the associated result sets have been closed, and all update counts and output parameters have been retrieved.</li></ul>
	 * <p>NOTE: If this method is called during a transaction, the transaction is committed</p>
	 * 
	 * @param autoCommit true to enable auto-commit mode; false to disable it
	 * @throws SQLException - if a database access error occurs
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		prepareConnection();
		try{
			impl.setAutoCommit(autoCommit);
			this.autoCommit = autoCommit;
			if (!this.autoCommit)
				lockConnection = true;
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Sets the given catalog name in order to select a subspace of this Connection object's database in which to work. 
	 * If the driver does not support catalogs, it will silently ignore this request. 
	 * 
	 * @param catalog - the name of a catalog (subspace in this Connection object's database) in which to work
	 * @throws SQLException - if a database access error occurs
	 */
	public void setCatalog(String catalog) throws SQLException {
		prepareConnectionForStmt();
		try{
			lockConnection = true;
			impl.setCatalog(catalog);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Sets the value of the client info properties. The properties are described in setClientInfo(String, String) and in the definition of the Properties object in Client Info Properties. The Properties object contains the names and values of the client info properties to be set. The set of client info properties contained in the properties list replaces the current set of client info properties on the connection. If a property that is currently set on the connection is not present in the properties list, that property is cleared. Specifying an empty properties list will clear all of the properties on the connection. See setClientInfo (String, String) for more information. 
	 * If an error occurs in setting any of the client info properties, a SQLClientInfoException is thrown. The SQLClientInfoException contains information indicating which client info properties were not set. The state of the client information is unknown because some databases do not allow multiple client info properties to be set atomically. For those databases, one or more properties may have been set before the error occurred. 
	 * 
	 * @param properties - the list of client info properties to set See Client Info Properties for more information.
	 * @throws SQLClientInfoException - if the database server returns an error while setting the client info values on the database server or the connection could not be prepared
	 */	
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		try{
			prepareConnectionForStmt();
		}catch(SQLException ex){
			SQLClientInfoException cex = new SQLClientInfoException();
			cex.setNextException(ex);
			throw cex;
		}
		try{
			lockConnection = true;
			impl.setClientInfo(properties);
		}catch(SQLClientInfoException ex){
			hasError = true;
			throw ex;
		}
	}	
	/**
	 * Sets the value of the client info property specified by name. 
	 * 
	 * @param name -  The name of the client info property to set
	 * @param value - The value to set the client info property to. If the value is null, the current value of the specified property is cleared.
	 * @throws SQLClientInfoException - if the database server returns an error while setting the client info values on the database server or the connection could not be prepared
	 */	
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		try{
			prepareConnectionForStmt();
		}catch(SQLException ex){
			SQLClientInfoException cex = new SQLClientInfoException();
			cex.setNextException(ex);
			throw cex;
		}
		try{
			lockConnection = true;
			impl.setClientInfo(name, value);
		}catch(SQLClientInfoException ex){
			hasError = true;
			throw ex;
		}
	}	
	/**
	 * Changes the default holdability of ResultSet objects created using this Connection object to the given holdability. The default holdability of ResultSet objects can be be determined by invoking DatabaseMetaData.getResultSetHoldability(). 
	 * 
	 * @param holdability a ResultSet holdability constant; one of ResultSet.HOLD_CURSORS_OVER_COMMIT or ResultSet.CLOSE_CURSORS_AT_COMMIT
	 * @throws SQLException if a database access occurs, this method is called on a closed connection or the given parameter is not a ResultSet constant indicating holdability
	 */
	public void setHoldability(int holdability) throws SQLException {
		prepareConnectionForStmt();
		try{
			lockConnection = true;
			impl.setHoldability(holdability);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Puts this connection in read-only mode as a hint to the driver to enable database optimizations.
	 * 
	 * @param readOnly true enables read-only mode; false disables it
	 * @throws SQLException if a database access error occurs
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		prepareConnection();
		try{
			lockConnection = true;
			impl.setReadOnly(readOnly);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Creates an unnamed savepoint in the current transaction and returns the new Savepoint 
	 * object that represents it. 
	 * 
	 * @return the new Savepoint object 
	 * @throws SQLException if a database access error occurs, this method is called while participating in a distributed transaction, this method is called on a closed connection or this Connection object is currently in auto-commit mode
	 */
	public Savepoint setSavepoint() throws SQLException {
		prepareConnection();
		try{
			lockConnection = true;
			return impl.setSavepoint();
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Creates a savepoint with the given name in the current transaction and returns the new 
	 * Savepoint object that represents it. 
	 * 
	 * @param name a String containing the name of the savepoint 
	 * @return the new Savepoint object 
	 * @throws SQLException if a database access error occurs, this method is called while participating in a distributed transaction, this method is called on a closed connection or this Connection object is currently in auto-commit mode
	 */
	public Savepoint setSavepoint(String name) throws SQLException {
		prepareConnection();
		try{
			lockConnection = true;
			return impl.setSavepoint(name);
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Attempts to change the transaction isolation level for this Connection object to the one given. The constants defined in the interface Connection are the possible transaction isolation levels. 
	 * 
	 * @param level - one of the following Connection constants: <ul><li>Connection.TRANSACTION_READ_UNCOMMITTED</li><li>Connection.TRANSACTION_READ_COMMITTED</li><li>Connection.TRANSACTION_REPEATABLE_READ</li><li>Connection.TRANSACTION_SERIALIZABLE</li><li>Connection.TRANSACTION_NONE</li></ul>, or -1 to keep the current level
	 * @throws SQLException if a database access error occurs, this method is called on a closed connection or the given parameter is not one of the Connection constants
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		prepareConnection();
		try{
			// -1 leaves the isolation level of the underlying connection unchanged
			if (level != -1)
				impl.setTransactionIsolation(level);
			lockConnection = true;
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * Installs the given TypeMap object as the type map for this Connection object. 
	 * The type map will be used for the custom mapping of SQL structured types and 
	 * distinct types. 
	 * 
	 * @param map a java.util.Map object that contains the mapping from SQL type names to classes in the Java programming language
	 * @throws SQLException if a database access error occurs or this method is called on a closed connection
	 */	
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		prepareConnection();
		try{
			impl.setTypeMap(map);
			lockConnection = true;
		}catch(SQLException ex){
			hasError = true;
			throw ex;
		}
	}
	/**
	 * <p>Sets the given schema name to access.</p><p> If the underlying connection does not 
	 * provide setSchema, an SQLException is thrown.</p>
	 * 
	 * @param schema - the name of a schema in which to work
	 * @throws SQLException - if a database access error occurs
	 */
	public void setSchema(String schema) throws SQLException {
		prepareConnection();
		try{
			lockConnection = true;
			Method m = impl.getClass().getMethod("setSchema", new Class[]{String.class});
			m.invoke(impl, schema);
		}catch(InvocationTargetException e){
			if (e.getCause() instanceof SQLException)
				throw (SQLException)e.getCause();
			throw new SQLException(e);
		}catch(Exception e){
			throw new SQLException("not implemented", e);
		}
	}	
	/**
	 * Retrieves this Connection object's current schema name. 
	 * @return the current schema name or null if there is none
	 */
	public String getSchema() throws SQLException {
		prepareConnection();
		try{
			Method m = impl.getClass().getMethod("getSchema");
			return (String)m.invoke(impl);
		}catch(InvocationTargetException e){
			if (e.getCause() instanceof SQLException)
				throw (SQLException)e.getCause();
			throw new SQLException(e);
		}catch(Exception e){
			throw new SQLException("not implemented", e);
		}
	}	
	/**
	 * Terminates an open connection by delegating to the underlying connection.
	 * 
	 * @param executor - The Executor implementation which will be used by abort.
	 * @throws SQLException - if a database access error occurs or the executor is null.
	 */
	public void abort(Executor executor) throws SQLException {
		prepareConnection();
		try{
			Method m = impl.getClass().getMethod("abort", new Class[]{Executor.class});
			m.invoke(impl, executor);
		}catch(InvocationTargetException e){
			if (e.getCause() instanceof SQLException)
				throw (SQLException)e.getCause();
			throw new SQLException(e);
		}catch(Exception e){
			throw new SQLException("not implemented", e);
		}
	}
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		prepareConnection();
		try{
			Method m = impl.getClass().getMethod("setNetworkTimeout", new Class[]{Executor.class, int.class});
			m.invoke(impl, executor, milliseconds);
		}catch(InvocationTargetException e){
			if (e.getCause() instanceof SQLException)
				throw (SQLException)e.getCause();
			throw new SQLException(e);
		}catch(Exception e){
			throw new SQLException("not implemented", e);
		}
	}
	/**
	 * @see java.sql.Connection#getNetworkTimeout()
	 */	
	public int getNetworkTimeout() throws SQLException {
		prepareConnection();
		try{
			Method m = impl.getClass().getMethod("getNetworkTimeout");
			return (Integer)m.invoke(impl);
		}catch(InvocationTargetException e){
			if (e.getCause() instanceof SQLException)
				throw (SQLException)e.getCause();
			throw new SQLException(e);
		}catch(Exception e){
			throw new SQLException("not implemented", e);
		}	
	}

	
}

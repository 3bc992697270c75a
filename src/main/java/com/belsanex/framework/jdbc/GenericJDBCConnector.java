/*
 * Opens a fresh JDBC connection on each createConnection call by passing the stored connection
 * string, user name and password to DriverManager, with no pooling of its own. The setters fill
 * these values before use. setDriver also marks the connector valid, while the driver plays no
 * part in opening connections.
 */
package com.belsanex.framework.jdbc;

import com.belsanex.framework.am.annotation.Init;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

// 一个非常简单的实现，直接调用DriverManager.getConnection来获得一个新的数据库连接
public class GenericJDBCConnector implements IJDBCConnector {

	private boolean isValid;
	
	private String connectionDescription;
	private String userName;
	private String password;
	private JDBCDriver driver;
	
	@Override
	public Connection createConnection() throws SQLException {
		// Each call opens a new physical connection; the caller owns it and must close it.
		return DriverManager.getConnection(connectionDescription, userName, password);
	}

	
	@Init
	public void init() {
	}
	
	public boolean isValid() {
		return isValid;
	}

	public void setConnection(String conn) {
		this.connectionDescription = conn;
		
	}

	public void setUserName(String name) {
		this.userName= name;
		
	}

	public void setPassword(String password) {
		this.password = password;
		
	}

	public void setDriver(JDBCDriver driver) {
		this.driver = driver;
		isValid = true;
	}

	public JDBCDriver getDriver() {
		return driver;
	}

}

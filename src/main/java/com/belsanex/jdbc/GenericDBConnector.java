/*
 * Opens JDBC connections through DriverManager from a connection string, user name and password
 * set by setters; setClassName loads the driver class and marks the connector valid.
 */
package com.belsanex.jdbc;

import com.belsanex.framework.am.annotation.Init;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class GenericDBConnector implements IDBConnector {

	boolean isValid;
	String connectionDescription;
	String userName;
	String password;
	@Override
	public Connection createConnection() throws SQLException {
		// Before a successful setClassName this returns null instead of throwing.
		if(!isValid)
			return null;
		return DriverManager.getConnection(connectionDescription, userName, password);
	}
	@Init
	public void init(){
		
	}
	public boolean isValid() {
		return isValid;
	}
	public void setConnection(String conn){
		connectionDescription = conn;
	}
	public void setUserName(String name){
		this.userName = name;
	}
	public void setPassword(String password){
		this.password = password;
	}
	/**
	 * A failed load marks the connector invalid and rethrows.
	 */
	public void setClassName(String className) throws ClassNotFoundException{
		try{
		  Class.forName(className);
		}
		catch(ClassNotFoundException e){
			isValid = false;
			throw e;
		}
		isValid = true;
	}
}

/*
 * Holds database connection settings in public fields with defaults: localhost, port 5432, a limit
 * of 1000 connections and a per-connection timeout of 20 * 60 = 1200 seconds.
 */
package com.belsanex.jdbc;

public class DBConnectorConfig {

	public String iHostname = "localhost";
	public int iPort = 5432;
	public String iDBName = "";
	public String iUsername = "", iPassword = "", iName = "";
	/**
	 * No initializer, so this stays null until setDriver is called.
	 */
	public String iDriver;
	public int iMaxConnections = 1000;
	public int iSingleConnectionTimeoutInS = 20 * 60;

	public int getConnectionTimeout() {
		return iSingleConnectionTimeoutInS;
	}

	public void setConnectionTimeout(int to) {
		iSingleConnectionTimeoutInS = to;
	}

	public void setMaxConnections(int maxConnections) {
		iMaxConnections = maxConnections;
	}

	public int getMaxConnections() {
		return iMaxConnections;
	}

	public String getDriver() {
		return iDriver;
	}

	/**
	 * Null selects the PostgreSQL JDBC driver class; the other string setters turn null into an
	 * empty string, or into localhost for the host.
	 */
	public void setDriver(String driver) {
		if (driver == null)
			iDriver = "org.postgresql.Driver";
		else
			iDriver = driver;
	}

	public String getName() {
		return iName;
	}

	public void setName(String name) {
		if (name == null)
			iName = "";
		else
			iName = name;
	}

	public String getDatabaseName() {
		return iDBName;
	}

	public void setDatabaseName(String dbname) {
		if (dbname == null)
			iDBName = "";
		else
			iDBName = dbname;
	}

	public int getPort() {
		return iPort;
	}

	public void setPort(int port) {
		iPort = port;
	}

	public String getUsername() {
		return iUsername;
	}

	public void setUsername(String username) {
		if (username == null)
			iUsername = "";
		else
			iUsername = username;
	}

	public String getPassword() {
		return iPassword;
	}

	public void setPassword(String password) {
		if (password == null)
			iPassword = "";
		else
			iPassword = password;
	}

	/**
	 * The host accessors are package-private, unlike the others.
	 */
	String getHostname() {
		return iHostname;
	}

	void setHostname(String hostname) {
		if (hostname == null)
			iHostname = "localhost";
		else
			iHostname = hostname;
	}
}

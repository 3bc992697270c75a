/*
 * Holds a driver class name and a protocol. init loads the class so the driver can register itself
 * with DriverManager. unregisterDriver finds the registered driver that accepts a URL built from
 * the protocol and deregisters it.
 */
package com.belsanex.framework.jdbc;

import com.belsanex.framework.am.annotation.Init;

import java.sql.Driver;
import java.sql.DriverManager;

public class JDBCDriver {
	private String driverClass;
	private String driverProtocol;
	
	public String getDriverProtocol() {
		return driverProtocol;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public void setDriverProtocol(String driverProtocol) {
		this.driverProtocol = driverProtocol;
	}

	@Init
	public void init() throws Exception {
		registerDriver();
	}
	
	/**
	 * 加载驱动类以注册驱动程序
	 * @throws Exception
	 */
	public void registerDriver() throws Exception {
		Class.forName(driverClass);
	}
	
	/**
	 * 用于去掉已注册的驱动
	 */
	public void unregisterDriver() {
		try {
		      // The host, port and database only serve to form a URL that selects the driver for
		      // this protocol. If no driver matches, DriverManager throws and the exception is
		      // printed below.
		      Driver driver = DriverManager.getDriver("jdbc:"+driverProtocol+"://localhost:9999/test");
		      if (driver != null) {
		        DriverManager.deregisterDriver(driver);
		      }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		
	}
}

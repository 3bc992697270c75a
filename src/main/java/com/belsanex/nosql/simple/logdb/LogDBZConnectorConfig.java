/*
 * Carries settings for a log database connector as public fields with getter and setter pairs: a
 * base path, a database name, a name, and index and data buffer sizes. Each string setter stores
 * an empty string in place of null, and the path starts at a fixed directory.
 */
package com.belsanex.nosql.simple.logdb;

public class LogDBZConnectorConfig {

	public String iPath = "/var/lib/logdbz";
	public String iDBName = "";
	public String iName = "";
	
	public int iIndexBufferSize;
	public int iDataBufferSize;
	
	public int getIndexBufferSize() {
		return iIndexBufferSize;
	}
	
	public void setIndexBufferSize(int i) {
		iIndexBufferSize = i;
	}
	
	public int getDataBufferSize() {
		return iDataBufferSize;
	}
	
	public void setDataBufferSize(int i) {
		iDataBufferSize = i;
	}
	
	public String getName() {
		return iName;
	}
	
	public void setName(String strName) {
		if ( strName == null ) {
			iName = "";
		} else {
			iName = strName;
		}
	}
	
	public String getDatabaseName() {
		return iDBName;
	}
	
	public void setDatabaseName(String dbname) {
		if ( dbname == null ) {
			iDBName = "";
		} else {
			iDBName = dbname;
		}
	}
	
	public String getPath() {
		return iPath;
	}
	
	public void setPath(String path) {
		if ( path == null ) {
			iPath = "";
		} else {
			iPath = path;
		}
	}
	
}

/*
 * LRU cache of data pages keyed by data-file offset; reload reads a page through
 * LogDBZ._loadDataPage, and unload takes no action.
 */
package com.belsanex.nosql.simple.logdb;

import com.belsanex.util.ReloadableLRUCache;

public class LogDBZDataCache extends ReloadableLRUCache<Long, LogDBZData> {

	LogDBZ iDB;

	public LogDBZDataCache(LogDBZ db, int maxItems) {
		super(maxItems);
		iDB = db;
	}

	@Override
	public LogDBZData reload(Long key, Object loadParam) {
		return iDB._loadDataPage(key);
	}

	@Override
	public void unload(LogDBZData v) {
	}

}

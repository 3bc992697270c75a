package com.belsanex.nosql.simple.logdb;

/**
 * Writes a database's dirty pages back every interval, from a daemon thread that ends once the
 * database is closed or reopened.
 */
public class LogDBZWriter implements Runnable {

	LogDBZ iDB;
	int iInterval;

	public LogDBZWriter(LogDBZ db, int intervalInMS) {
		iDB = db;
		iInterval = intervalInMS;
		Thread t = new Thread(this, "LogDBZWriter");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(iInterval);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (iDB.iRWLock) {
				if (iDB.iWriteback != this || iDB.iDescFile == null)
					return;
				iDB.doWriteback();
			}
		}
	}

}

/*
 * Keeps a bounded pool of CachedDBConnection wrappers. getConnection takes the head of the free
 * list, opens a new connection while under the limit, or waits on the free list. closeConnection
 * puts the connection back, or disposes it when it is errored or over the limit, then wakes one
 * waiter. iCurrentTotalConnections counts busy and free connections together, guarded by the free
 * list's monitor. A thread-local keeps each thread's last connection for endThreadCheck.
 */
package com.belsanex.jdbc;

import com.belsanex.AssertionFailedException;
import com.belsanex.util.ITimestampProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBConnectionManager {
	
	int iMaxConnections;
	int iCurrentTotalConnections;
	int iConnectionTimeoutInS;

	IDBConnector iDriver;
	HashSet<CachedDBConnection> iBusyConnections;
	List<CachedDBConnection> iFreeConnections;
	ITimestampProvider iTimestampProvider;
	Logger iLogger;
	public int getFreeConnections(){
		return iFreeConnections.size();
	}
	public int getBusyConnections(){
		return iBusyConnections.size();
	}
	public int getCurrentTotalConnections(){
		return iCurrentTotalConnections;
	}
	public int getMaxConnections(){
		return iMaxConnections;
	}
	public Logger getLogger(){
		return iLogger;
	}
	public DBConnectionManager(
			     IDBConnector driver,
	             int maxConnections, 
	             int timeout, 
	             ITimestampProvider ts) {
		iDriver = driver;
		iMaxConnections = maxConnections;
		iCurrentTotalConnections = 0;
		iConnectionTimeoutInS = timeout;
		iBusyConnections = new HashSet<CachedDBConnection>();
		iFreeConnections = new LinkedList<CachedDBConnection>();
		iTimestampProvider = ts;
		iLogger = LoggerFactory.getLogger("dbmgr");
	}

	public void setConnectionTimeout(int timeout){
		iConnectionTimeoutInS = timeout;
	}
	
	/**
	 * Lowering the limit removes only idle connections, from the head of the free list; for
	 * example 10 open, 3 free and a limit of 6 leaves 7, and one busy extra is disposed when
	 * closeConnection receives it.
	 */
	public void setMaxConnections(int maxConnections){
		iMaxConnections = maxConnections;
		ArrayList<CachedDBConnection> al = new ArrayList<CachedDBConnection>();
		synchronized(iFreeConnections){
			while (iCurrentTotalConnections > iMaxConnections &&
					iFreeConnections.size() > 0) {
				CachedDBConnection conn = iFreeConnections.get(0);
				al.add(conn);
				iFreeConnections.remove(0);
				iCurrentTotalConnections--;
			}
			for(CachedDBConnection c : al){
				c.doDispose();
			}
		} 
	}

	public void checkTimeout() {
		long ts = Calendar.getInstance().getTimeInMillis();
		ArrayList<CachedDBConnection> al = new ArrayList<CachedDBConnection>();
		synchronized (iFreeConnections) {
			 for(Iterator<CachedDBConnection> it =
					 iFreeConnections.iterator();it.hasNext();){
				 CachedDBConnection c = it.next();
				 // A free connection is kept only if it is not errored and was created within the
				 // last iConnectionTimeoutInS seconds; with 1200 s, one created 1,300,000 ms ago
				 // is dropped, and 1000L keeps the product in long.
				 if(c.getCreationTime() >= ts - iConnectionTimeoutInS * 1000L
						 && !c.hasError()) continue;
				 al.add(c);
				 it.remove();
				 iCurrentTotalConnections --;
			 } 
		}
		// Disposal runs after the lock is released, so closing JDBC connections does not hold up
		// other threads.
		for(CachedDBConnection c : al){
			c.doDispose();
		}
	}
	
	public int getCurrentConnectionCount(){
		return iCurrentTotalConnections;
	}

	protected CachedDBConnection createConnection() {
		try {
			Connection sqlConn = iDriver.createConnection();
			iCurrentTotalConnections++;

			CachedDBConnection conn = new CachedDBConnection();
			conn.setConnection(sqlConn);
			conn.setManager(this);
			conn.setCreationTime(System.currentTimeMillis());
			return conn;

		} catch (SQLException e) {

			// A failed open leaves the counter unchanged and makes getConnection return null.
			return null;
		}
	}
	/**
	 * Gives the same wrapper a fresh connection, trying the driver twice; the pool counter does
	 * not change and the creation time is refreshed only when a timestamp provider was given.
	 */
	public void recreateDBConnection(CachedDBConnection c)
			throws SQLException {
		c.doDispose();
		Connection sqlConn ;
		try {
			sqlConn = iDriver.createConnection();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
			  sqlConn = iDriver.createConnection();
			} catch (SQLException e1) {
			  e1.printStackTrace();
			  sqlConn = null;
			}
		}
		if(sqlConn == null)
			throw new SQLException("recreateDBConnection unknown failure");
		c.setConnection(sqlConn);
		if(iTimestampProvider != null){
			c.setCreationTime(iTimestampProvider.getTimestamp());
		}
	}
	
	void closeConnection(CachedDBConnection conn) {
		if (conn == null)
			return;
		threadLocal.remove();
		if (conn.bInUse == false) {
			throw new AssertionFailedException("正在关闭一个已关闭的数据库连接！");
		}
		synchronized (iFreeConnections) {
			conn.setInUse(false);
			iBusyConnections.remove(conn);
			// Over the limit the connection is disposed without notify, because the count stays at
			// or above the limit and no waiter could open one.
			if (iCurrentTotalConnections > iMaxConnections) {

				conn.doDispose();
				iCurrentTotalConnections--;
			} else {
				if (conn.hasError()) {
					conn.doDispose();
					iCurrentTotalConnections--;
					conn = null;
				} else
					iFreeConnections.add(conn);
				// Wakes one waiter, either to reuse the returned connection or, after an errored
				// one was disposed, to open a new one.
				iFreeConnections.notify();
			}
		}

	}
	public CachedDBConnection getConnection() {
		return getConnection(false);
	}
	public static ThreadLocal<CachedDBConnection> threadLocal = new ThreadLocal<CachedDBConnection>();
	public CachedDBConnection getConnection(boolean bNoWait) {
		CachedDBConnection conn = null;
		while (conn == null) {
			synchronized (iFreeConnections) {
				if (iFreeConnections.size() > 0) {

					conn = iFreeConnections.get(0);
					iFreeConnections.remove(0);

					iBusyConnections.add(conn);
					conn.setInUse(true);
				} else {
					// bNoWait creates a connection even at the limit, so the pool can exceed
					// iMaxConnections until the extras are returned; an interrupted wait is
					// ignored and the loop checks again.
					if (iCurrentTotalConnections >= iMaxConnections
							&& !bNoWait) {
						try {
							iFreeConnections.wait();
						} catch (InterruptedException e) {

						}
					} else {
						conn = createConnection();
						if (conn == null)
							return null;
						iBusyConnections.add(conn);
						conn.setInUse(true);
					}
				}
			}
		}
		
		CachedDBConnection sdbc = threadLocal.get();
		threadLocal.set(conn);
		return conn;
	}
	
	/**
	 * Closes the connection last handed to this thread if it is still in use, which commits
	 * pending updates; failures are printed and not rethrown.
	 */
	public static void endThreadCheck(){
		CachedDBConnection con = threadLocal.get();
		if(con != null){
			if(con.isInUse()){
				try {
					con.close();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
}

/*
 * Keeps a bounded pool of CachedJDBCConnection objects opened through an IJDBCConnector. Free
 * connections sit in a list and handed-out ones in a set, and freeConnections is the lock for both
 * and for the total count. getConnection takes a free connection, opens a new one below the limit,
 * or waits; closeConnection returns it to the free list or disposes of it and wakes one waiter. A
 * timer started in the constructor runs checkTimeout every second to drop stale or failed free
 * connections until dispose cancels it. An optional thread-local records each thread's latest
 * connection for endThreadCheck.
 */
package com.belsanex.framework.jdbc;

import com.belsanex.AssertionFailedException;
import com.belsanex.framework.am.annotation.Destroy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCConnectionManager {
		private int maxConnections;
		/**
		 * Counts connections opened and not yet disposed, both free and busy.
		 */
		private int currentTotalConnections;
		/**
		 * Lifetime is measured from creation time, not from last use.
		 */
		private int connectionTimeoutInMS;
		private IJDBCConnector connector;
		private HashSet<CachedJDBCConnection> busyConnections;
		private List<CachedJDBCConnection> freeConnections;
		private boolean useEndThreadChecker;
		/**
		 * Read and written only when useEndThreadChecker is true.
		 */
		private ThreadLocal<CachedJDBCConnection> threadLocal = new ThreadLocal<CachedJDBCConnection>();
		private Timer timeoutCheckerTimer;

		private static Logger logger = LoggerFactory
				.getLogger(JDBCConnectionManager.class);

		public void setEndThreadChecker(boolean use) {
			this.useEndThreadChecker = use;
		}

		public int getFreeConnections() {
			return freeConnections.size();
		}

		public int getBusyConnections() {
			return busyConnections.size();
		}

		public int getCurrentTotalConnections() {
			return currentTotalConnections;
		}

		public int getMaxConnections() {
			return maxConnections;
		}

		public Logger getLogger() {
			return logger;
		}

		public JDBCConnectionManager(IJDBCConnector connector, int nMaxConnections,
				int connectionTimeoutInMS) {
			this.connector = connector;
			this.maxConnections = nMaxConnections;
			this.currentTotalConnections = 0;
			this.connectionTimeoutInMS = connectionTimeoutInMS;
			busyConnections = new HashSet<CachedJDBCConnection>();
			freeConnections = new LinkedList<CachedJDBCConnection>();
			timeoutCheckerTimer = new Timer();
			// First run comes one second after construction, then every second. Exceptions are
			// printed so that the timer thread keeps running.
			timeoutCheckerTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						checkTimeout();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}, 1000, 1000);
		}

		@Destroy
		public void dispose() {
			timeoutCheckerTimer.cancel();
			timeoutCheckerTimer = null;
		}

		public void setConnectionTimeout(int ms) {
			this.connectionTimeoutInMS = ms;
		}

		/**
		 * Lowering the limit disposes of free connections until the total fits. Busy ones are
		 * dropped later by closeConnection while the total exceeds the limit. Example: total 5,
		 * free 3, new max 2 removes all 3 free connections and leaves a total of 2.
		 */
		public void setMaxConnections(int maxConnections) {
			this.maxConnections = maxConnections;
			// check existing connection
			ArrayList<CachedJDBCConnection> al = new ArrayList<CachedJDBCConnection>();
			synchronized (freeConnections) {
				while (currentTotalConnections>maxConnections && freeConnections.size()>0) {
					CachedJDBCConnection conn = freeConnections.get(0);
					al.add(conn);
					freeConnections.remove(0);
					currentTotalConnections--;
				}
				
				for (CachedJDBCConnection c : al) {
					c.doDispose();
				}
			}
		}

		public void checkTimeout() {
			long ts = System.currentTimeMillis();
			ArrayList<CachedJDBCConnection> al = new ArrayList<CachedJDBCConnection>();
			synchronized (freeConnections) {
				Iterator<CachedJDBCConnection> it = freeConnections.iterator();
				while (it.hasNext()) {
					CachedJDBCConnection c = it.next();
					// Example: with a 60000 ms timeout, a free connection created 60001 ms ago is
					// removed, as is any connection reporting an error.
					if (c.getCreationTime() < ts - connectionTimeoutInMS
							|| c.hasError()) {
						al.add(c);
						it.remove();
						currentTotalConnections--;
					}
				}
			}
			// Disposal runs outside the lock so that slow closes do not block borrowers.
			for (CachedJDBCConnection c : al) {
				c.doDispose();
			}
		}

		public int getCurrentConnectionCount() {
			return currentTotalConnections;
		}

		/**
		 * Callers hold the freeConnections lock. The count grows only after the open succeeds; on
		 * failure the error is logged and null is returned.
		 */
		protected CachedJDBCConnection createConnection() {
			try {
				Connection sqlConn = connector.createConnection();
				currentTotalConnections++;
				CachedJDBCConnection conn = new CachedJDBCConnection();
				conn.setConnection(sqlConn);
				conn.setManager(this);
				conn.setCreationTime(System.currentTimeMillis());
				return conn;
			} catch (SQLException e) {
				logger.error("Failed to open a new JDBC connection", e);
				return null;
			}
		}

		/**
		 * Swaps in a new physical connection while keeping the same pooled object, so the total
		 * count is unchanged. The open is tried twice before it throws.
		 */
		public void recreateDBConnection(CachedJDBCConnection c)
				throws SQLException {
			c.doDispose();
			Connection sqlConn = null;
			try {
				sqlConn = connector.createConnection();
			} catch (SQLException e1) {
				e1.printStackTrace();
				// try one more time
				try {
					sqlConn = connector.createConnection();
				} catch (SQLException e2) {
					e2.printStackTrace();
				}
			}

			if (sqlConn == null) {
				throw new SQLException("recreateDBConnection unknown failure");
			} else {
				c.setConnection(sqlConn);
				c.setCreationTime(System.currentTimeMillis());
				c.setInUse(true);
			}
		}

		void closeConnection(CachedJDBCConnection conn) {
			if (conn != null) {
				if (useEndThreadChecker) {
					threadLocal.remove();
				}
				// Closing the same connection twice fails fast instead of adding it to the free
				// list twice.
				if (!conn.inUse) {
					throw new AssertionFailedException("closing a closed connection!");
				}
				synchronized (freeConnections) {
					conn.setInUse(false);
					busyConnections.remove(conn);
					// Example: with a 30000 ms timeout, a healthy connection created 30000 ms ago
					// is disposed of here rather than reused.
					if (currentTotalConnections > maxConnections
							|| System.currentTimeMillis() - conn.getCreationTime() >= connectionTimeoutInMS) {
						// discard this connection
						conn.doDispose();
						currentTotalConnections--;
						conn = null;
						// A waiter may now open a new connection in its place.
						freeConnections.notify();
					} else {
						if (conn.hasError()) {
							conn.doDispose();
							currentTotalConnections--;
							conn = null;
						} else {
							freeConnections.add(conn);
						}
						// Either way one waiter wakes, finding a free connection or room to open
						// one.
						freeConnections.notify();
					}
				}
			}
		}

		public CachedJDBCConnection getConnection() {
			return getConnection(false);
		}

		/**
		 * bNoWait lets the pool open a connection beyond the limit instead of waiting. Returns
		 * null when opening fails or the wait is interrupted.
		 */
		public CachedJDBCConnection getConnection(boolean bNoWait) {
			CachedJDBCConnection conn = null;
			// The loop rechecks after each wake-up because another thread may already have taken
			// the freed slot.
			while (conn == null) {
				synchronized (freeConnections) {
					// 如果有空闲连接
					if (freeConnections.size() > 0) {
						conn = freeConnections.get(0);
						freeConnections.remove(0);
						busyConnections.add(conn);
						conn.setInUse(true);
						// 如果目前没有空闲连接但是连接数量少于最大值
					} else if (currentTotalConnections < maxConnections || bNoWait) {
						conn = createConnection();
						if (conn == null) {
							return null;
						}
						busyConnections.add(conn);
						conn.setInUse(true);
					}
					// 若已经有了连接数量最大值，则等待
					else {
						try {
							// Releases the lock while waiting; an interrupt ends the wait and returns null.
							freeConnections.wait();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							return null;
						}
					}

				}
			}
			if (useEndThreadChecker) {
				CachedJDBCConnection cachedDBConnection = threadLocal
						.get();
				// Replaces any earlier connection remembered for this thread.
				threadLocal.set(conn);
			}
			return conn;
		}

		/**
		 * Closes this thread's latest connection if it is still in use, for example at the end of
		 * a request.
		 */
		public void endThreadCheck() {
			if (useEndThreadChecker) {
				CachedJDBCConnection con = threadLocal.get();
				if (con != null && con.isInUse()) {
					try {
						con.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		

	
	
}

/*
 * Runs an ILoopRunnable again and again on its own thread. After an optional initial delay the
 * thread calls run, sleeps for the period, and repeats until stop clears isRunning. It then calls
 * dispose once, clears isReallyRunning and notifies any waiters. stop interrupts the sleep and can
 * wait for that notification. init and destroy tie start and stop to the Init and Destroy
 * lifecycle annotations. Runtime exceptions from run or dispose are swallowed unless
 * ignoreException is false, in which case they end the thread.
 */
package com.belsanex.framework;

import com.belsanex.framework.am.annotation.Destroy;
import com.belsanex.framework.am.annotation.Init;

public class LoopRunner {
	private RunnerThread thread;
	private ILoopRunnable runnable;
	/**
	 * The lock guards thread creation and every read or write of isRunning between stop and the
	 * runner thread.
	 */
	private Object lock = new Object();
	private int initialDelayTime; 
	private int periodTime;
	private boolean ignoreException = true;
	private boolean autoStart = true;
	
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}
	public void setLoopRunnable(ILoopRunnable runnable) {
		this.runnable = runnable;
	}
	public void setRunnable(Runnable runnable) {
		// A plain Runnable is wrapped so that it can be used where an ILoopRunnable is expected.
		this.setLoopRunnable(new LoopRunnableWrapper(runnable));
	}
	
	public void setInitialDelay(int initialDelayInMS) {
		this.initialDelayTime = initialDelayInMS;
	}
	public void setPeroid(int periodInMS) {
		this.periodTime  = periodInMS;
	}
	public class RunnerThread extends Thread {
		public boolean isRunning = true;
		public ILoopRunnable runnable;
		/**
		 * isReallyRunning stays true until dispose has been tried; waitStopping blocks only while
		 * it is true.
		 */
		public boolean isReallyRunning = true;
		private Object waitObject = new Object();
		RunnerThread(ILoopRunnable runnable) {
			this.runnable = runnable;
		}
		public void run() {
			if (initialDelayTime > 0) {
				try {
					Thread.sleep(initialDelayTime);
				}catch(InterruptedException e) {
					
				}				
			}
			// If stop came during the initial delay, the loop is skipped but dispose still runs
			// and waiters are woken.
			synchronized(lock) {
				if (!isRunning) {
					if (runnable != null) {
						try {
							this.runnable.dispose();
						}catch(RuntimeException e) {
							if (!ignoreException) {
								this.isReallyRunning = false;
								throw e;
							}
						}
					}
					this.isReallyRunning = false;
					synchronized(this.waitObject) {
						this.waitObject.notify();
					}		
					return;
				}
			}
			
			while(true) {
				synchronized(lock) {
					if (!isRunning)
						break;
				}
				if (runnable != null) {
					try {
						this.runnable.run();
					}catch(RuntimeException e) {
						if (!ignoreException) {
							this.isRunning = false;
							this.isReallyRunning = false;
							throw e;
						}
					}						
				}
				// stop interrupts this sleep, so shutdown does not have to wait out a full period.
				try {
					Thread.sleep(periodTime);
				}catch(InterruptedException e) {
					
				}
			}
			if (this.runnable != null) {
				try {
					this.runnable.dispose();
				}catch(RuntimeException e) {
					if (!ignoreException) {
						this.isReallyRunning = false;
						// Waiters are woken before the exception is rethrown, so stop(true) does
						// not block forever.
						synchronized(this.waitObject) {
							this.waitObject.notify();
						}	
						throw e;
					}
				}
			}	
			this.isReallyRunning = false;
			synchronized(this.waitObject) {
				this.waitObject.notify();
			}		
		}
	}
	
	public void start() {
		synchronized(lock) {
			thread = new RunnerThread(this.runnable);
			thread.start();
		}
	}
	public void stop(boolean bWait) {
		
		synchronized(lock) {
			if (this.thread == null || !this.thread.isRunning) {				
				bWait = false;
			}else {
				this.thread.isRunning = false;	
				this.thread.interrupt();
				// A runner that stops itself from inside run must not wait for its own
				// notification, or it would block forever.
				if ( bWait && Thread.currentThread() == this.thread) {
					bWait = false;
				}
				
			}			
		}
		
		if (bWait) {
			this.waitStopping();
		}
	}
	
	public void waitStopping(long timeToWait) {
		if(this.thread == null || thread.waitObject == null) {
			return;
		}
		// The flag is read under waitObject, and the runner notifies under the same lock after
		// clearing it, so a wait begun while it is true gets that notification. A negative
		// timeToWait waits with no limit.
		synchronized(thread.waitObject) {
			if (this.thread.isReallyRunning) {
				try {
					if (timeToWait < 0)
						thread.waitObject.wait();
					else {
						thread.waitObject.wait(timeToWait);
					}
				} catch (InterruptedException e) {
					
				}
			}
		}
		
	}
	public void waitStopping() {
		this.waitStopping(-1);
	}
	public void stop() {
		this.stop(true);
	}
	public void stopNoWait() {
		this.stop(false);
	}
	@Init
	public void init() {
		if (this.autoStart){
			start();
		}
	}
	@Destroy
	public void destroy() {
		if (this.thread != null) {
			stop();
			// Clearing the thread makes a second destroy, such as the one from finalize, do
			// nothing.
			this.thread = null;
		}
	}
	public void finalize() {
		this.destroy();
	}
}

/*
 * Keeps ISchedulable tasks in a list ordered by next run time, computed when each is scheduled
 * from its getNextScheduleTime for the current moment. schedule, cancel and isScheduled lock the
 * tasks list, while start and stop lock the scheduler itself. start creates a thread only when
 * none is held; the thread sleeps updatePeriodMillis per pass until stop clears
 * isSchedulerRunning.
 */
package com.belsanex.framework;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;

public class TaskScheduler {

	private boolean isSchedulerRunning;
	private Thread schedulerThread;
	private long updatePeriodMillis;
	public class ScheduledTask
	{
		public ScheduledTask(ISchedulable schedulable, long nextTime)
		{
			this.schedulable = schedulable;
			this.nextTime = nextTime;
		}
		public ISchedulable schedulable;
		public long nextTime;
	}
	
	/**
	 * This list is public, so outside code that touches it must also synchronize on it.
	 */
	public LinkedList<ScheduledTask> tasks = new LinkedList<ScheduledTask>();
	
	public class TaskSchedulerThread implements Runnable {
		
		public void run() {
			try { Thread.sleep(updatePeriodMillis); } catch (InterruptedException e) { }
			while (!Thread.interrupted() && isSchedulerRunning) {
				
				try { Thread.sleep(updatePeriodMillis); } catch (InterruptedException e) { }
			}
		}
	}
	
	
	
	public void setUpdatePeriodMillis(long updatePeriodMillis) {
		this.updatePeriodMillis = updatePeriodMillis;
	}

	private boolean nested;
	
	public void schedule(ISchedulable task) {
		Calendar nextTime = task.getNextScheduleTime(Calendar.getInstance());
		synchronized (tasks) {
			int cnt = 0;
			// keep the list ordered by next run time
			for (Iterator<ScheduledTask> iter = tasks.iterator(); iter.hasNext(); ) {
				ScheduledTask t = iter.next();
				if (t.schedulable == task) return;
				// Inserts before the first later task and after any with an equal time. With times
				// 100 and 200, a new task due at 150 goes to index 1.
				if (nextTime.getTimeInMillis() < t.nextTime) {
					tasks.add(cnt, new ScheduledTask(task, nextTime.getTimeInMillis()));
					// A new head interrupts the thread so that its sleep is cut short, unless
					// nested is set.
					if (!nested && cnt == 0 && schedulerThread != null) {
						schedulerThread.interrupt();
					}
					return;
				}
				cnt ++;
			}
			tasks.add(new ScheduledTask(task, nextTime.getTimeInMillis()));
		}
	}
	
	
	public void cancel(ISchedulable task) {
		synchronized (tasks) {
			for (Iterator<ScheduledTask> iter = tasks.iterator(); iter.hasNext(); ) {
				// Tasks are matched by identity, and only the first match is removed.
				if (iter.next().schedulable == task) {
					iter.remove();
					return;
				}
			}
		}
	}
	
	public boolean isScheduled(ISchedulable task) {
		synchronized (tasks) {
			for (ScheduledTask t : tasks) {
				if (t.schedulable == task) return true;
			}
			return false;
		}
	}
	

	public synchronized void start()
	{
		if (!isSchedulerRunning && schedulerThread == null) 
		{
			schedulerThread = new Thread(new TaskSchedulerThread());
			isSchedulerRunning = true;
			schedulerThread.start();
		}
	}

	public synchronized void stop()
	{
		if (schedulerThread != null)
		{
			isSchedulerRunning = false;
			schedulerThread.interrupt();
			schedulerThread = null;
		}
	}

	@Override
	public void finalize() {
		stop();
	}

	public void destroy()
	{
		stop();
	}
}

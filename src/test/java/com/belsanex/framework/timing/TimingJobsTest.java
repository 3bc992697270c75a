package com.belsanex.framework.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belsanex.framework.CronSchedulable;
import com.belsanex.framework.CronTime;
import com.belsanex.framework.IKillable;
import com.belsanex.framework.LoopRunner;
import com.belsanex.framework.am.ObjectContext;
import com.belsanex.framework.watchdog.Watchdog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The watchdog, periodic work and cron timing.
 */
public class TimingJobsTest {

	public static class Ticks implements Runnable {
		public final AtomicInteger count = new AtomicInteger();

		@Override
		public void run() {
			count.incrementAndGet();
		}
	}

	@Test
	public void loopRunnerStartsOnInitAndStopsOnDestroy() throws Exception {
		ObjectContext ctx = new ObjectContext("timing/objects.xml");
		Ticks ticks = ctx.get("ticks");
		Thread.sleep(300);
		ctx.destroy();
		int after = ticks.count.get();
		assertTrue(after >= 3);
		Thread.sleep(100);
		assertEquals(after, ticks.count.get());

		LoopRunner plain = new LoopRunner();
		AtomicInteger disposed = new AtomicInteger();
		plain.setLoopRunnable(new com.belsanex.framework.ILoopRunnable() {
			public void run() {
			}

			public void dispose() {
				disposed.incrementAndGet();
			}
		});
		plain.setPeroid(10);
		plain.start();
		plain.stop();
		assertEquals(1, disposed.get());
	}

	@Test
	public void watchdogKillsWhatIsNotFed() throws Exception {
		Watchdog dog = new Watchdog();
		AtomicInteger fedKilled = new AtomicInteger(), hungryKilled = new AtomicInteger(), goneKilled = new AtomicInteger();
		IKillable fed = fedKilled::incrementAndGet, hungry = hungryKilled::incrementAndGet, gone = goneKilled::incrementAndGet;
		Watchdog.Handle fedHandle = dog.register(fed, 1);
		dog.register(hungry, 1);
		dog.unregister(dog.register(gone, 1));
		dog.start();
		for (int i = 0; i < 6; i++) {
			Thread.sleep(500);
			dog.feed(fedHandle);
		}
		dog.stop();
		assertEquals(0, fedKilled.get());
		assertEquals(1, hungryKilled.get());
		assertEquals(0, goneKilled.get());
	}

	static Calendar at(int y, int mon, int d, int h, int m, int s) {
		return new GregorianCalendar(y, mon - 1, d, h, m, s);
	}

	static String text(Calendar c) {
		return c == null ? null : String.format("%1$ta %1$tF %1$tT", c);
	}

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	@Test
	public void cronTimeGivesTheNextIssueTime() throws Exception {
		Calendar now = at(2024, 5, 15, 10, 30, 20); // a Wednesday
		assertEquals("Wed 2024-05-15 10:30:21", text(new CronTime(null, null, null, null, null, null).nextIssueTime(now)));
		CronTime noon = new CronTime(null, null, null, b(12), b(0), b(0));
		assertEquals("Wed 2024-05-15 12:00:00", text(noon.nextIssueTime(now)));
		assertEquals("Thu 2024-05-16 12:00:00", text(noon.nextIssueTime(at(2024, 5, 15, 12, 0, 0))));
		assertEquals("Sat 2024-06-01 00:00:00", text(new CronTime(CronTime.ALL_MONTHES, 1, 0, 1, 1L, 1L).nextIssueTime(now)));
		CronTime wednesdays = new CronTime(CronTime.ALL_MONTHES, 0, 1 << 3, 1 << 9, 1L, 1L);
		assertEquals("Wed 2024-05-22 09:00:00", text(wednesdays.nextIssueTime(at(2024, 5, 16, 8, 0, 0))));
		CronTime january = new CronTime(1, 1, 0, 1, 1L, 1L);
		assertEquals("Wed 2025-01-01 00:00:00", text(january.nextIssueTime(now)));
		assertNull(new CronTime(0, 0, 0, 1, 1L, 1L).nextIssueTime(now));
		Calendar later = (Calendar) now.clone();
		later.add(Calendar.SECOND, 5);
		assertTrue(new CronTime(null, null, null, null, null, null).shouldIssue(now, later));
		assertFalse(noon.shouldIssue(now, later));
		assertEquals(5000L, new CronTime(null, null, null, null, null, b(25)).nextIssueDelay(now));
	}

	@Test
	public void cronSchedulableFromObjectsXml() throws Exception {
		ObjectContext ctx = new ObjectContext("timing/objects.xml");
		try {
			CronSchedulable noon = ctx.get("noon");
			assertEquals("Wed 2024-05-15 12:00:00", text(noon.getNextScheduleTime(at(2024, 5, 15, 10, 30, 20))));
		} finally {
			ctx.destroy();
		}
	}
}

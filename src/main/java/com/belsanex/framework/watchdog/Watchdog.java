/*
 * Kills registered IKillable targets that are not fed within their timeout. register returns a
 * handle, and feed refreshes that handle's last-update time. start schedules a Timer task that
 * first runs after one period and then repeats every period. Each run checks a snapshot of the
 * shared synchronized set, then kills and removes every handle whose time since its last feed
 * exceeds its timeout. Set the period before calling start, because a running timer keeps the
 * period it was started with.
 */
package com.belsanex.framework.watchdog;

import com.belsanex.framework.IKillable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Watchdog {
    public static class Handle {
    }

    private static class WatchdogHandle extends Handle {
        public IKillable killable;
        public int timeoutInSecond;
        /**
         * volatile because feeding threads write this value while the timer thread reads it.
         */
        public volatile long lastUpdateTime;
    }

    private int updatePeriodInSecond = 1;
    private Timer timer;
    public Set<WatchdogHandle> set = Collections.synchronizedSet(new HashSet<WatchdogHandle>());

    public void setUpdatePeriodInSecond(int updatePeriodInSecond) {
        this.updatePeriodInSecond = updatePeriodInSecond;
    }

    public Handle register(IKillable target, int timeoutInSecond) {
        WatchdogHandle h = new WatchdogHandle();
        h.killable = target;
        h.timeoutInSecond = timeoutInSecond;
        h.lastUpdateTime = System.currentTimeMillis();

        set.add(h);
        return h;
    }

    public void unregister(Handle handle) {
        if (handle == null) {
            return;
        }
        set.remove((WatchdogHandle) handle);
    }

    public void feed(Handle handle) {
        if (handle == null) {
            return;
        }

        WatchdogHandle watchdogHandle = (WatchdogHandle) handle;
        // Feeding a handle that was unregistered or already killed has no effect, so it cannot be
        // revived.
        if (!set.contains(watchdogHandle)) {
            return;
        }
        watchdogHandle.lastUpdateTime = System.currentTimeMillis();
    }

    public void start() {
        // Stopping first means a second start replaces the running timer instead of adding
        // another.
        stop();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The snapshot lets the loop remove handles from set while other threads register
                // or unregister.
                ArrayList<WatchdogHandle> copy = new ArrayList<WatchdogHandle>(set);

                long currentTS = System.currentTimeMillis();
                for (WatchdogHandle h : copy) {
                    // With a timeout of 5 s and a last feed at time t, the kill happens on the
                    // first run after t+5000 ms, which can be up to one period later.
                    if (currentTS - h.lastUpdateTime > h.timeoutInSecond * 1000L) {
                        try {
                            h.killable.kill();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A handle is removed even when kill throws, so each registration is
                        // killed at most once.
                        set.remove(h);
                    }
                }
            }
        }, 1000 * updatePeriodInSecond, 1000 * updatePeriodInSecond);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void finalize() {
        stop();
    }

}

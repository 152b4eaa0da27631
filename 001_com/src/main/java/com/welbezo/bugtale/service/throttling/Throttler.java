package com.welbezo.bugtale.service.throttling;

import com.welbezo.common.util.timing.TimingUtil;

/**
 * Class that allows insertion of throttling in various contexts.
 * The main method is {@link Throttler#throttle()}, which makes a sleep for a specific amount of time,
 * but only every throttlingCycle calls.
 */
public class Throttler {

    /**
     * A cycle of 0 disables throttling: throttle never counts or sleeps.
     */
    public static final Throttler NOP_PROTOTYPE = new Throttler("NOP", 0, 0);

    private final String id;
    private final int throttlingCycle;
    private final int throttlingSleepMillis;
    private int currentCycleCount;

    public Throttler(String id, int throttlingCycle, int throttlingSleepMillis) {
        this.id = id;
        this.throttlingCycle = throttlingCycle;
        this.throttlingSleepMillis = throttlingSleepMillis;
        this.currentCycleCount = 0;
    }

    public String getId() {
        return id;
    }

    /**
     * E.g. cycle 3, sleep 100: calls 3, 6, 9 each sleep 100 ms. A negative cycle is never reached,
     * so it never sleeps.
     */
    public void throttle() {
        if (throttlingCycle == 0) {
            return;
        }

        currentCycleCount++;
        if (currentCycleCount == throttlingCycle) {
            TimingUtil.safeSleep(throttlingSleepMillis);
            currentCycleCount = 0;
        }
    }

    /**
     * A fresh count of 0, so each stack counts on its own copy, not on a shared prototype.
     */
    @Override
    public Throttler clone() {
        return new Throttler(id, throttlingCycle, throttlingSleepMillis);
    }

    @Override
    public String toString() {
        return id + ":" + currentCycleCount + "/" + throttlingCycle;
    }

}

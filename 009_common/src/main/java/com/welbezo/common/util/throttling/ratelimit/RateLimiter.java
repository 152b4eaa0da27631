/*
 * Grants up to limit units within a sliding window of desiredFrequencyMillis, handing out whatever
 * part of a request fits instead of refusing it. Each take records a (timestamp, granted amount)
 * pair in a FIFO queue. Before counting, it drops entries older than the window from the head and
 * sums the rest against the limit. All queue access happens under one lock.
 */
package com.welbezo.common.util.throttling.ratelimit;

import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.date.DateUtil;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Устанавливает ограничение на кол-во events в единицу времени.
 * В отличии от TokenBucket, позволяет не откладывать запросы, "взять-что-дают".
 */
public class RateLimiter {
    private final long desiredFrequencyMillis;
    private final int limit;

    private final Object lock = new Object();
    private final Queue<Pair<Long, Integer>> dataPoints;

    public RateLimiter(long desiredFrequencyMillis, int limit) {
        this.desiredFrequencyMillis = desiredFrequencyMillis;
        this.limit = limit;
        this.dataPoints = new LinkedList<>();
    }

    /**
     * Попытаться взять из лимита amount.
     * @param amount Затребуемое число
     * @return Выданное число
     */
    public int take(int amount) {
        if (amount <= 0) {
            return 0;
        }

        int taken = 0;
        synchronized (lock) {
            int availableAmount = getAvailableAmount();
            taken = Math.min(amount, availableAmount);
            // Zero grants are recorded too, and the timestamp is taken after the window check.
            dataPoints.add(Pair.of(DateUtil.nowMillis(), taken));
        }
        return taken;
    }

    private int getAvailableAmount() {
        removeOldDataPoints();

        int availableAmount = 0;
        for (Pair<Long, Integer> dataPoint: dataPoints) {
            availableAmount += dataPoint.getSecond();
        }
        // With limit 100 and in-window grants of 30 and 50, 20 is available, so take(40) returns
        // 20.
        return limit - availableAmount;
    }

    private void removeOldDataPoints() {
        long from = DateUtil.nowMillis() - desiredFrequencyMillis;
        // Entries are appended in call order, so the scan stops at the first entry still inside
        // the window.
        for (Pair<Long, Integer> dataPoint = dataPoints.peek(); dataPoint != null && dataPoint.getFirst() < from; dataPoint = dataPoints.peek()) {
            dataPoints.poll();
        }
    }
}

/*
 * Records labelled laps, each holding the wall-clock milliseconds since the previous lap or since
 * construction. It can be rebuilt from a PLapwatch protobuf message that carries earlier laps and
 * the last lap time.
 */
package com.welbezo.common.util.timing;

import com.google.common.collect.Lists;
import com.welbezo.common.messages.LapwatchProto;
import com.welbezo.common.util.collections.Pair;

import java.util.List;

public class Lapwatch {
    private final List<Pair<String, Long>> laps = Lists.newArrayList();
    /**
     * Set at construction, so the first lap measures from creation.
     */
    private long lastLap = System.currentTimeMillis();

    public Lapwatch() {
    }

    public Lapwatch(LapwatchProto.PLapwatch existingLaps) {
        this();
        for (LapwatchProto.PLap lap: existingLaps.getLapsList()) {
            laps.add(Pair.of(lap.getLabel(), lap.getMillis()));
        }
        // Restoring the saved time keeps the next lap continuous with the earlier state. Without
        // it, timing would restart when the object is rebuilt.
        if (existingLaps.hasLastLap()) {
            this.lastLap = existingLaps.getLastLap();
        }
    }

    public void lap(String label) {
        final long current = System.currentTimeMillis();
        final long diff = current - lastLap;
        laps.add(Pair.of(label, diff));
        lastLap = current;
    }

    public long getTotal() {
        long total = 0L;
        for (Pair<String, Long> lap : laps) {
            total += lap.getSecond();
        }
        return total;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        long total = 0L;
        for (Pair<String, Long> lap : laps) {
            // For laps of 5 and 12 ms, the output is "[a: 5 ms] [b: 12 ms] Total: 17 ms".
            result.append("[").append(lap.getFirst()).append(": ").append(lap.getSecond()).append(" ms] ");
            total += lap.getSecond();
        }
        result.append("Total: ").append(total).append(" ms");
        return result.toString();
    }
}

/*
 * Counts throttled hits keyed by an id taken from the thread's tlfi$ field. i sets up, once, a
 * bridge, a count metric, the id limit, the throttle interval and two arrays indexed by id - 1. h
 * counts a hit only when the id's last stored time is within throttleMillis of now; otherwise it
 * stores now and returns false. utl stores a message per id, and atl wraps a value together with
 * the thread's stored message. Valid ids run from 1 to maxId.
 */
package com.welbezo.bugtale.agent.a.h;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.instrument2.AgentBridgeFactory;
import com.welbezo.bugtale.agent.instrument2.ContextKeys;
import com.welbezo.bugtale.agent.instrument2.ValueWrapper;
import com.welbezo.bugtale.agent.sdk.v1.TakipiSdkMetricUnit;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p4.bridge.TakipiInternalP4AgentBridge;

import java.util.Collections;

public class LFH {

    public static final String H_METHOD_NAME = "h";
    public static final String H_METHOD_DESC = "()Z";

    public static final String ATL_METHOD_NAME = "atl";
    public static final String ATL_METHOD_DESC = "(Ljava/lang/Object;)Ljava/lang/String;";

    private static volatile TakipiInternalP4AgentBridge bridge = null;
    private static volatile TakipiInternalP1CountMetric hitsMetric = null;

    private static volatile int maxId;
    private static volatile int throttleMillis;
    private static volatile long[] lastHits;
    private static volatile String[] messages;

    /**
     * i returns 0 for a non-positive midSize or on setup failure, and otherwise the effective id
     * limit; once bridge is set, later calls ignore their arguments and return maxId. For example,
     * midSize 500 with a context limit of 200 gives maxId 200.
     */
    public static int i(int midSize, int throttleMillis) {
        if (bridge == null) {
            if (midSize <= 0) {
                return 0;
            }

            try {
                TakipiInternalP4AgentBridge newBridge = AgentBridgeFactory.createBridge("takipi-internal", "takipi-internal-log-face", true);
                hitsMetric = newBridge.createInternalCountMetric("logFaceHits", new Object[] { null,
                    TakipiSdkMetricUnit.NONE.name(), null, null, Collections.emptySet() });
                bridge = newBridge;

                int maxSize = ContextKeys.getMaxContexts();

                if (midSize > maxSize) {
                    maxId = maxSize;
                    LoggerUtil.warn("LF: Max id capped at " + maxSize);
                } else {
                    maxId = midSize;
                }

                LFH.throttleMillis = throttleMillis;

                lastHits = new long[midSize];
                messages = new String[midSize];
            } catch (Exception e) {
                LoggerUtil.error("LF: init failure.", e);
                return 0;
            }
        }

        return maxId;
    }

    /**
     * h returns true only after a metric increment succeeds for a valid id whose stored time plus
     * throttleMillis is still ahead of now.
     */
    public static boolean h() {
        if (bridge == null) {
            return false;
        }

        Thread currentThread = Thread.currentThread();
        int id = currentThread.tlfi$;

        if (id <= 0) {
            return false;
        }

        if (!isThrottled(id)) {
            return false;
        }

        return logHit(id);
    }

    private static boolean isThrottled(int id) {
        if (!isValidId(id)) {
            return false;
        }

        long now = System.currentTimeMillis();
        long last = lastHits[id - 1];

        // With throttleMillis 1000, a stored time of 5,000 and now 5,400, the sum 6,000 is greater
        // than 5,400, so the method returns true and keeps 5,000. At now 6,000 the sum is not
        // greater, so 6,000 is stored and false is returned.
        if (last + throttleMillis > now) {
            return true;
        }

        lastHits[id - 1] = now;

        return false;
    }

    private static boolean logHit(int id) {
        try {
            // Each hit builds a context named by the decimal id, so hits are counted per id;
            // exceptions are logged and return false.
            TakipiInternalP1Context context =
                bridge.createInternalContext(LFH.class, String.valueOf(id));

            hitsMetric.increment(context, 1);

            return true;
        } catch (Exception e) {
            LoggerUtil.error("LF: lf failure.", e);
            return false;
        }
    }

    private static boolean isValidId(int id) {
        // Null arrays, as before i has finished or after it fails, are rejected, as are ids
        // outside 1 to maxId.
        if (lastHits == null || messages == null || id <= 0 || id > maxId) {
            return false;
        }

        return true;
    }

    public static void utl(int id, String message) {
        if (!isValidId(id)) {
            return;
        }

        messages[id - 1] = message;
    }

    /**
     * A thread whose tlfi$ is not a valid id passes a null message to the wrapper.
     */
    public static String atl(Object param) {
        String message = null;

        Thread currentThread = Thread.currentThread();
        int id = currentThread.tlfi$;

        if (isValidId(id)) {
            message = messages[id - 1];
        }

        return ValueWrapper.of(param).withMessage(message).build();
    }

    /**
     * Setting the time to 0 makes the next check for this id store a fresh time instead of
     * counting a hit.
     */
    public static void rS(int id) {
        lastHits[id - 1] = 0;
    }
}

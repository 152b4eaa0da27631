/*
 * Collects per-call metrics for method contexts. i sets two flags and, once, builds a bridge with
 * four metrics: calls, failures, total time and average time. csh forwards to CH.ts, and cfh and
 * cfhN record a finished call against a context. cfh measures from a start time the caller
 * supplies and only when trackTime is set, while cfhN measures from the thread's cst$ field and
 * runs whenever br is non-null. i must run before either finish hook can record anything, and its
 * ePTL flag also switches on CH's per-thread clearing and recording check.
 */
package com.welbezo.bugtale.agent.a.h;

import com.welbezo.bugtale.agent.org.objectweb.asm.Type;
import com.welbezo.bugtale.agent.sdk.v1.TakipiSdkInterface;
import com.welbezo.bugtale.agent.sdk.v1.TakipiSdkMetricUnit;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1AverageMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1CountMetric;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1SumMetric;
import com.takipi.sdk.v1.internal.agent.shared.p6.bridge.TakipiInternalP6AgentBridge;

import java.util.Collections;

public class DH {

    /**
     * Read by CH.te and CH.canRecord, and set only by i.
     */
    public static boolean ePTL = false;
    public static volatile TakipiInternalP6AgentBridge br = null;

    public static final String INTERNAL_NAME =
        Type.getInternalName(DH.class);

    /**
     * These name and descriptor constants describe br and the hook methods; the context
     * descriptors embed the internal name of the context class.
     */
    public static final String BRIDGE_FIELD_NAME = "br";
    public static final String BRIDGE_FIELD_DESC =
        "L" + Type.getInternalName(TakipiInternalP6AgentBridge.class) + ";";

    public static final String CTX_STARTED_METHOD_NAME = "csh";
    public static final String CTX_STARTED_METHOD_DESC = "()V";

    public static final String CTX_FINISHED_METHOD_NAME = "cfh";
    public static final String CTX_FINISHED_METHOD_DESC =
        "(L" + Type.getInternalName(TakipiInternalP1Context.class) + ";" + "JZ)V";

    public static final String CTX_FINISHED_HOOK_NEO_METHOD_NAME = "cfhN";
    public static final String CTX_FINISHED_HOOK_NEO_METHOD_DESC =
        "(L" + Type.getInternalName(TakipiInternalP1Context.class) + ";" + "Z)V";

    private static volatile TakipiInternalP1CountMetric callsMetric = null;
    private static volatile TakipiInternalP1CountMetric failuresMetric = null;
    private static volatile TakipiInternalP1SumMetric totalTimeMetric = null;
    private static volatile TakipiInternalP1AverageMetric avgTimeMetric = null;

    private static boolean trackTime = false;

    /**
     * The flags are overwritten on each call, but the bridge and metrics are built only while br
     * is null, so a second call changes trackTime and ePTL without rebuilding the metrics. The
     * method always returns true.
     */
    public static boolean i(boolean trackTimeEnabled, boolean initEnabled) {
        trackTime = trackTimeEnabled;
        ePTL = initEnabled;

        // The four metrics use the same option array layout and differ only in unit: NONE for the
        // counts and NANOSECONDS for the times.
        if (br == null) {
            TakipiInternalP6AgentBridge bridge = TakipiSdkInterface.createP6Bridge("takipi-internal", "takipi-internal-client-id");

            callsMetric = bridge.createInternalCountMetric("takipiMethodContextCalls", new Object[] { null,
                TakipiSdkMetricUnit.NONE.name(), null, null, Collections.emptySet() });

            failuresMetric = bridge.createInternalCountMetric("takipiMethodContextFailures", new Object[] { null,
                TakipiSdkMetricUnit.NONE.name(), null, null, Collections.emptySet() });

            totalTimeMetric = bridge.createInternalSumMetric("takipiMethodContextTotalTime", new Object[] { null,
                TakipiSdkMetricUnit.NANOSECONDS.name(), null, null, Collections.emptySet() });

            avgTimeMetric = bridge.createInternalAverageMetric("takipiMethodContextAvgTime", new Object[] { null,
                TakipiSdkMetricUnit.NANOSECONDS.name(), null, null, Collections.emptySet() });

            // Published only after all metrics exist, since cfhN checks br alone
            br = bridge;
        }

        return true;
    }

    public static void csh() {
        CH.ts();
    }

    public static void cfh(TakipiInternalP1Context ctx, long startTime, boolean hasError) {
        try {
            if (trackTime) {
                long endTime = System.nanoTime();
                // The difference of two nanoTime readings is widened to double; for example, a
                // start of 1,000 and an end of 251,000 records 250,000.0 ns.
                double elapsedTime = endTime - startTime;

                // A null context skips all four metrics, and any Exception they throw is swallowed
                // rather than reaching the caller.
                if (ctx != null) {
                    callsMetric.increment(ctx, 1);
                    totalTimeMetric.add(ctx, elapsedTime);
                    avgTimeMetric.update(ctx, elapsedTime);

                    if (hasError) {
                        failuresMetric.increment(ctx, 1);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static void cfhN(TakipiInternalP1Context ctx, boolean hasError) {
        // Unlike cfh, this path ignores trackTime, does not check ctx for null and lets metric
        // exceptions propagate.
        if (br == null) {
            return;
        }

        // Elapsed time is measured from the thread's cst$ value, so cst$ must hold a
        // System.nanoTime reading for the result to be a duration.
        double elapsedTime = System.nanoTime() - Thread.currentThread().cst$;

        callsMetric.increment(ctx, 1);
        totalTimeMetric.add(ctx, elapsedTime);
        avgTimeMetric.update(ctx, elapsedTime);

        if (hasError) {
            failuresMetric.increment(ctx, 1);
        }
    }
}

/*
 * Decides, per service, whether an incoming hit should be dropped because too many similar hits
 * arrived recently. Each hit is counted in one service-wide window and in a window for its key,
 * held in a two-level map. The key pairs the hash of the request identifier with the hash of a
 * machine/application/deployment string, and the map grows as new keys appear. throttle drops a
 * repeat hit when either the service-wide window or its own window has used its quota for the
 * current time slice, while a key's first hit is let through. resetSnapshot discards all windows
 * for one request identifier, and printStats logs the counters.
 */
package com.welbezo.bugtale.service.manager.hits;

import com.welbezo.bugtale.service.config.ServiceConfigHelper;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.messages.ServicePushProto;
import com.welbezo.common.util.hash.UniversalHasher;

import gnu.trove.iterator.TLongObjectIterator;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HitThrottler {

    private final Logger logger = LoggerFactory.getLogger(HitThrottler.class);

    /**
     * Read once when the class loads, so later changes to these settings are not seen by existing
     * code paths.
     */
    static final boolean enabled = ServiceConfigHelper.isThrottlerEnabled();
    static final boolean loggingEnabled = ServiceConfigHelper.isThrottlerLoggingEnabled();
    static final long timeWindowMillis = ServiceConfigHelper.getThrottlerTimeWindowMillis();
    static final long maxNewEvents = ServiceConfigHelper.getThrottlerMaxNewEvents();
    static final long maxUniqueEvents = ServiceConfigHelper.getThrottlerMaxUniqueEvents();
    static final int newWindowCount = ServiceConfigHelper.getThrottlerNewWindowCount();
    static final long maxTotalEvents = ServiceConfigHelper.getThrottlerMaxTotalEvents();
    static final boolean ignoreMachines = ServiceConfigHelper.doesThrottlerIgnoreMachines();
    static final boolean ignoreApplications = ServiceConfigHelper.doesThrottlerIgnoreApplications();
    static final boolean ignoreDeployments = ServiceConfigHelper.doesThrottlerIgnoreDeployments();

    private final String serviceId;

    /**
     * Counts every hit that reaches throttle in its total; its per-slice quota is maxTotalEvents.
     */
    private final ThrottlerWindow mainWindow;
    /**
     * Outer key is the hash of the request identifier, inner key the hash of the determinant
     * string. Entries are only removed by resetSnapshot.
     */
    private final TLongObjectMap<TLongObjectHashMap<ThrottlerWindow>> requestDeterminantWindowsMap;
    private final ThrottlerStats stats;

    private HitThrottler(String serviceId) {
        this.serviceId = serviceId;
        this.mainWindow = new MainThrottlerWindow();
        this.requestDeterminantWindowsMap = new TLongObjectHashMap<TLongObjectHashMap<ThrottlerWindow>>();
        this.stats = new ThrottlerStats();
    }

    /**
     * Returns true when the hit should be dropped. When disabled it returns false at once without
     * counting. Any exception is counted in stats and also lets the hit through.
     */
    public boolean throttle(AgentProto.PInternalAddHit addHit, String requestUniqueIdentifier) {
        if (!enabled) {
            return false;
        }
        try {
            // Counted before doThrottle so the total includes hits that are throttled or that
            // fail.
            mainWindow.incTotalHitCount();
            return doThrottle(addHit, requestUniqueIdentifier);
        } catch (Exception e) {
            stats.incErrorCount();
            logger.error("Error throttling snapshot for agent PID {} ({}).",
                    addHit.getAgent(), serviceId , e);
            return false;
        }
    }

    private boolean doThrottle(AgentProto.PInternalAddHit addHit, String requestUniqueIdentifier) {

        final String determinantUniqueIdentifier = getDeterminantUniqueIdentifier(addHit);

        final long requestHash = UniversalHasher.hash(requestUniqueIdentifier);
        final long determinantHash = UniversalHasher.hash(determinantUniqueIdentifier);

        TLongObjectHashMap<ThrottlerWindow> determinantWindowsMap
                = requestDeterminantWindowsMap.get(requestHash);
        if (determinantWindowsMap == null) {
            determinantWindowsMap = new TLongObjectHashMap<ThrottlerWindow>();
            requestDeterminantWindowsMap.put(requestHash, determinantWindowsMap);
        }

        ThrottlerWindow requestWindow = determinantWindowsMap.get(determinantHash);
        if (requestWindow != null) {

            requestWindow.incTotalHitCount();

            // The service-wide window is checked first. When it is full, the throttle is charged
            // to it and not to the request window, so per-request throttled counts only include
            // hits refused by their own quota.
            if (!mainWindow.canAddHit()) {
                mainWindow.incThrottledCount();
                return true;
            }

            if (!requestWindow.canAddHit()) {
                requestWindow.incThrottledCount();
                return true;
            }

        } else {
            if (loggingEnabled) {
                logger.info("Snapshot throttler encountered new event (SID: {}; hash: {}; unique ID: {}).",
                        serviceId, requestHash, requestUniqueIdentifier);
            }
            // A key's first hit skips both quota checks, even when the service-wide window is
            // full, yet it still consumes quota below.
            requestWindow = new RequestThrottlerWindow();
            determinantWindowsMap.put(determinantHash, requestWindow);
            requestWindow.incTotalHitCount();
        }

        // Only hits that are let through reach addHit, so throttled hits do not use up the current
        // slice's quota.
        mainWindow.addHit();
        requestWindow.addHit();

        return false;
    }

    /**
     * Rebuilds the request identifier from the reset request's original location and logical hash
     * with the same builder HitIdentifiers uses, so its hash matches the key used in doThrottle.
     * Removing the outer entry drops the windows for every machine/application/deployment
     * combination of that request, so its next hit is treated as new.
     */
    public void resetSnapshot(ServicePushProto.PResetSnapshotRequest resetSnapshotRequest) {

        final KeyProto.PRequestKey requestKey = resetSnapshotRequest.getRequestKey();
        final long logicalChecksum = resetSnapshotRequest.getLogicalHash();

        final KeyProto.PRequestLocation location = requestKey.getOrigLocation();

        final String requestUniqueIdentifier
                = HitIdentifiers.buildRequestUniqueIdentifier(location.getClassName(), location.getMethodName(),
                location.getMethodDesc(), location.getInstructionIndex(), requestKey.getType().getNumber(),
                logicalChecksum, requestKey.getRequestHash(), requestKey.getStackHash());

        final long reqKeyHash = UniversalHasher.hash(requestUniqueIdentifier);

        if (requestDeterminantWindowsMap.remove(reqKeyHash) != null) {
            logger.info("Collector {} reset snapshot successfully (class name: {}; method name: {}; method desc: {}).",
                    serviceId, location.getClassName(), location.getMethodName(), location.getMethodDesc());
        } else {
            logger.info("Collector {} did not need to reset snapshot (class name: {}; method name: {}; method desc: {}).",
                    serviceId, location.getClassName(), location.getMethodName(), location.getMethodDesc());
        }
    }

    /**
     * Each part is blanked when its ignore flag is set (the machine name also when absent), so
     * such hits share a window. Length prefixes keep the parts apart: machine "ab", application ""
     * and deployment "c" give "#2#ab#0##1#c".
     */
    private String getDeterminantUniqueIdentifier(AgentProto.PInternalAddHit addHit) {
        final StringBuilder stringBuilder = new StringBuilder();

        final String machineName
                = (!ignoreMachines && addHit.hasMachineName()) ? addHit.getMachineName() : "";
        final String agentRootName = (ignoreApplications) ? "" : addHit.getAgentName();
        final String deploymentName = (ignoreDeployments) ? "" : addHit.getDeploymentName();

        appendStringWithLength(stringBuilder, machineName);
        appendStringWithLength(stringBuilder, agentRootName);
        appendStringWithLength(stringBuilder, deploymentName);

        return stringBuilder.toString();
    }

    private void appendStringWithLength(StringBuilder stringBuilder, String str) {
        stringBuilder.append('#');
        stringBuilder.append(str.length());
        stringBuilder.append('#');
        stringBuilder.append(str);
    }

    /**
     * Logs only when both enabled and loggingEnabled are set. The summary holds the main window
     * state, throttled counts summed over every request window, the number of request keys and the
     * error stats. Verbose mode adds one line per window.
     */
    public void printStats(boolean verbose) {

        if (!enabled || !loggingEnabled) {
            return;
        }

        long requestThrottled = 0;
        final TLongObjectIterator<TLongObjectHashMap<ThrottlerWindow>> iter
                = requestDeterminantWindowsMap.iterator();
        while (iter.hasNext()) {
            iter.advance();
            TLongObjectHashMap<ThrottlerWindow> requestWindowMap
                    = iter.value();
            TLongObjectIterator<ThrottlerWindow> innerIterator
                    = requestWindowMap.iterator();
            while (innerIterator.hasNext()) {
                innerIterator.advance();
                ThrottlerWindow requestThrottler = innerIterator.value();
                requestThrottled += requestThrottler.getThrottledCount();
            }
        }

        logger.info("Snapshot throttler {} state: {} | {} | {} | {}.", serviceId, mainWindow.state(),
                requestThrottled, requestDeterminantWindowsMap.size(), stats.state());

        if (verbose && !requestDeterminantWindowsMap.isEmpty()) {
            logger.info("Snapshot throttler {} verbose state:", serviceId);
            final TLongObjectIterator<TLongObjectHashMap<ThrottlerWindow>> iter2
                    = requestDeterminantWindowsMap.iterator();
            while (iter2.hasNext()) {
                iter2.advance();
                final TLongObjectHashMap<ThrottlerWindow> requestWindowMap
                        = iter2.value();
                final long requestHash = iter2.key();
                TLongObjectIterator<ThrottlerWindow> innerIterator
                        = requestWindowMap.iterator();
                while (innerIterator.hasNext()) {
                    innerIterator.advance();
                    long hitHash = innerIterator.key();
                    ThrottlerWindow requestThrottler = innerIterator.value();
                    logger.info("RKH {}/{} HH {} - {}.", serviceId, requestHash, hitHash, requestThrottler.state());
                }
            }
        }
    }

    /**
     * Counts hits in fixed time slices of timeWindowMillis measured from construction. Only the
     * count of the latest slice that saw an allowed hit is kept.
     */
    static abstract class ThrottlerWindow {

        private final long startTime;

        private long totalHitCount;
        private long totalThrottledCount;

        private long hitCount;
        private long lastHitWindow;

        public ThrottlerWindow() {
            startTime = System.currentTimeMillis();
        }

        /**
         * Zero-based slice index since creation. For example, with 60000 ms slices, a call 150000
         * ms after creation falls in slice 2.
         */
        private long getCurrentWindow() {
            return (System.currentTimeMillis() - startTime)
                    / timeWindowMillis;
        }

        void incTotalHitCount() {
            totalHitCount++;
        }

        /**
         * A differing slice means the stored hitCount belongs to an older slice, so the hit is
         * allowed. A limit of zero or less means unlimited. Example: with limit 3 in slice 0, hits
         * are allowed while hitCount is 0, 1 and 2, and the fourth is refused.
         */
        boolean canAddHit() {

            final long currentWindow = getCurrentWindow();
            if (currentWindow != lastHitWindow) {
                return true;
            }

            final long allowedHits = getAllowedHits(currentWindow);
            if (allowedHits <= 0) {
                return true;
            }

            return hitCount < allowedHits;
        }

        void incThrottledCount() {
            totalThrottledCount++;
        }

        long getThrottledCount() {
            return totalThrottledCount;
        }

        /**
         * Restarts the count at 1 on the first allowed hit of a new slice; otherwise it
         * increments.
         */
        void addHit() {

            final long currentWindow = getCurrentWindow();
            if (currentWindow != lastHitWindow) {
                lastHitWindow = currentWindow;
                hitCount = 1;
            } else {
                hitCount++;
            }
        }

        abstract long getAllowedHits(long currentWindow);

        /**
         * HC reports 0 when the current slice has had no allowed hit yet, because hitCount then
         * still holds an earlier slice's value.
         */
        String state() {

            final StringBuilder stringBuilder = new StringBuilder();

            final long currentWindow = getCurrentWindow();

            long reportHitCount = 0;
            if (currentWindow == lastHitWindow) {
                reportHitCount = hitCount;
            }

            stringBuilder.append("S: ");
            stringBuilder.append(startTime);

            stringBuilder.append(", HC: ");
            stringBuilder.append(reportHitCount);

            stringBuilder.append(", CW: ");
            stringBuilder.append(currentWindow);

            stringBuilder.append(", LHW: ");
            stringBuilder.append(lastHitWindow);

            stringBuilder.append(", THC: ");
            stringBuilder.append(totalHitCount);

            stringBuilder.append(", TTC: ");
            stringBuilder.append(totalThrottledCount);

            return stringBuilder.toString();
        }
    }

    static class MainThrottlerWindow extends ThrottlerWindow {

        @Override
        long getAllowedHits(long currentWindow) {
            return maxTotalEvents;
        }
    }

    /**
     * Allows maxNewEvents per slice during the first newWindowCount slices and maxUniqueEvents
     * afterwards. For example, with newWindowCount 2 and 60000 ms slices, the first 120000 ms
     * after the key's first hit use maxNewEvents.
     */
    static class RequestThrottlerWindow extends ThrottlerWindow {

        @Override
        long getAllowedHits(long currentWindow) {
            return (currentWindow < newWindowCount) ? maxNewEvents : maxUniqueEvents;
        }
    }

    /**
     * Error counters shown by printStats as "EC" and "UEC".
     */
    static class ThrottlerStats {

        private int errorCount;
        private int uniqueKeyErrorCount;

        void incErrorCount() {
            errorCount++;
        }

        void incUniqueKeyErrorCount() {
            uniqueKeyErrorCount++;
        }

        String state() {

            final StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("EC: ");
            stringBuilder.append(errorCount);

            stringBuilder.append(", UEC: ");
            stringBuilder.append(uniqueKeyErrorCount);

            return stringBuilder.toString();
        }
    }

    /**
     * Each service gets its own instance with separate windows and stats.
     */
    public static HitThrottler create(String serviceId) {
        return new HitThrottler(serviceId);
    }
}

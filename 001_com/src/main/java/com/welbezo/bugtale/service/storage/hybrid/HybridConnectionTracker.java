/*
 * Records when the hybrid storage server last answered successfully and last reported its version,
 * so callers can tell whether a new ping or version check is due. Both checks treat a gap of 40000
 * ms or more as due.
 */
package com.welbezo.bugtale.service.storage.hybrid;

public class HybridConnectionTracker {

    public static final int MAX_SUCCESSFUL_CONNECTION_TIME = 40000;

    public static final int MAX_VERSION_CHECK_INTERVAL_MS = 40000;

    private volatile long lastSuccessfulConnection = 0;

    private volatile long lastSuccessfulVersionCheck = 0;
    private volatile String lastReportedStorageVersion = null;

    private HybridConnectionTracker() {
        // Hidden constructor. Use the static create() instead.
    }

    public long getLastSuccessfulConnectionTime() {
        return lastSuccessfulConnection;
    }

    public void connectionSuccessful() {
        lastSuccessfulConnection = System.currentTimeMillis();
    }

    public boolean isPingCheckNeeded() {
        long timeSinceSuccessfulConnection = System.currentTimeMillis() - lastSuccessfulConnection;
        // The field starts at 0, so the first check after creation is due. For example, a last
        // success at 1,000,000 ms checked at 1,039,999 ms gives a gap of 39,999 and no ping is
        // needed, while a check at 1,040,000 ms gives exactly 40,000 and a ping is due.
        return timeSinceSuccessfulConnection >= MAX_SUCCESSFUL_CONNECTION_TIME;
    }

    public boolean isVersionCheckNeeded() {
        long timeSinceVersionConnection = System.currentTimeMillis() - lastSuccessfulVersionCheck;
        return timeSinceVersionConnection >= MAX_VERSION_CHECK_INTERVAL_MS;
    }

    public String getLastReportedStorageVersion() {
        return lastReportedStorageVersion;
    }

    public void updateReportedStorageVersion(String lastVersionReceived) {
        lastSuccessfulVersionCheck = System.currentTimeMillis();
        lastReportedStorageVersion = lastVersionReceived;
    }

    public static HybridConnectionTracker create() {
        return new HybridConnectionTracker();
    }
}

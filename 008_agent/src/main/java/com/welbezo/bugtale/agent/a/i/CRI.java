package com.welbezo.bugtale.agent.a.i;

/**
 * The host's attachment for the log advices: how many messages a thread buffers and the lowest
 * log level recorded.
 */
public class CRI {
    private final int maxMessageCount;
    private final int minLogLevel;

    public CRI(int maxMessageCount, int minLogLevel) {
        this.maxMessageCount = maxMessageCount;
        this.minLogLevel = minLogLevel;
    }

    public int getMaxMessageCount() {
        return maxMessageCount;
    }

    public int getMinLogLevel() {
        return minLogLevel;
    }
}

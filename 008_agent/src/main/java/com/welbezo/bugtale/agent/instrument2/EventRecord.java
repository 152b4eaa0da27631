package com.welbezo.bugtale.agent.instrument2;

/**
 * The arrays CH.r fills for the host, one entry per buffered event: its type, thread id (the
 * first slot), level, message and logger name.
 */
public final class EventRecord {

    private final byte[] eventTypes;
    private final long[] threadIds;
    private final int[] levels;
    private final String[] messages;
    private final String[] names;

    private EventRecord(byte[] eventTypes, long[] threadIds, int[] levels, String[] messages, String[] names) {
        this.eventTypes = eventTypes;
        this.threadIds = threadIds;
        this.levels = levels;
        this.messages = messages;
        this.names = names;
    }

    public static EventRecord create(byte[] eventTypes, long[] classIds, int[] messageCounts,
                                     String[] returnTypes, String[] signatures) {
        return new EventRecord(eventTypes, classIds, messageCounts, returnTypes, signatures);
    }

    /**
     * The number of entries every array can hold.
     */
    final int capacity() {
        return Math.min(Math.min(Math.min(eventTypes.length, threadIds.length), Math.min(levels.length, messages.length)),
                names.length);
    }

    final void set(int index, byte eventType, long threadId, int level, String message, String name) {
        eventTypes[index] = eventType;
        threadIds[index] = threadId;
        levels[index] = level;
        messages[index] = message;
        names[index] = name;
    }

    public final void clearAt(int index) {
        if (index < capacity()) {
            set(index, (byte) 0, 0L, 0, null, null);
        }
    }
}

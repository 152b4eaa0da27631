package com.welbezo.bugtale.agent.instrument2;

/**
 * Hands each buffered event to the EventWriter of its kind (log4j2, log4j 1, logback) and writes
 * what the writer reads into the EventRecord. The writers stay bound to the class loader they
 * first resolved, so they are shared by every dispatcher.
 */
public final class EventDispatcher {

    private static final EventWriter[] WRITERS = {Log4j2Bridge.create(), Log4j1Bridge.create(), LogbackBridge.create()};

    public static EventDispatcher create() {
        return new EventDispatcher();
    }

    private EventDispatcher() {
    }

    private static EventWriter writerFor(byte eventType) {
        for (EventWriter writer : WRITERS) {
            if (writer.kind == eventType) {
                return writer;
            }
        }
        return null;
    }

    /**
     * Once the record is full, earlyFinishFlag is set and every later event is ABORTED. An empty
     * position, an unknown kind or an event its writer rejects is SKIPPED; a writer that throws
     * gives FAILED.
     */
    public final int dispatch(Thread thread, int index, FrameSlots frameSlots, EventRecord eventRecord,
                              BooleanFlag earlyFinishFlag) {
        if (earlyFinishFlag.isEnabled() || index >= eventRecord.capacity()) {
            earlyFinishFlag.enable();
            return ReturnCode.ABORTED;
        }
        Object[] slots = ThreadBuffers.eventAt(thread, index);
        byte eventType = ThreadBuffers.eventTypeAt(thread, index);
        EventWriter writer = writerFor(eventType);
        if (slots == null || writer == null) {
            return ReturnCode.SKIPPED;
        }
        frameSlots.setSlots(slots);
        try {
            synchronized (writer) {
                Object event = writer.resolveTarget(frameSlots);
                if (event == null) {
                    return ReturnCode.SKIPPED;
                }
                eventRecord.set(index, eventType, writer.readThreadId(event, frameSlots), writer.readLevel(event, frameSlots),
                        writer.readName(event, frameSlots), writer.readDescriptor(event, frameSlots));
            }
            return ReturnCode.SUCCESS;
        } catch (Exception e) {
            return ReturnCode.FAILED;
        }
    }
}

/*
 * Adapts Logback calls captured in FrameSlots to EventWriter by building a
 * ch.qos.logback.classic.spi.LoggingEvent through reflection and reading it back via the
 * ILoggingEvent interface. resolveTarget reads nine slots and builds the event with the class
 * loader of the captured logger. On its first success it caches that loader and the reflective
 * handles the read methods use, and calls from any other loader then return null. The read methods
 * need that prior success and the event resolveTarget returned.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class LogbackBridge extends EventWriter {

    public static EventWriter create() {
        return new LogbackBridge();
    }

    // class loader the logback classes were resolved from
    private ClassLoader loader = null;

    // ch.qos.logback.classic.spi.ILoggingEvent.getTimeStamp
    private Method timeStampMethod = null;
    // ch.qos.logback.classic.spi.ILoggingEvent.getLevel
    private Method getLevelMethod = null;
    // ch.qos.logback.classic.spi.ILoggingEvent.getFormattedMessage
    private Method formattedMessageMethod = null;
    // ch.qos.logback.classic.spi.ILoggingEvent.getLoggerName
    private Method loggerNameMethod = null;
    // ch.qos.logback.classic.Level.toInt
    private Method toIntMethod = null;

    private LogbackBridge() {
        super(LogAdviceSet.KIND_C);
    }

    @Override
    protected final Object resolveTarget(FrameSlots frameSlots) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        final Object
                threadId = frameSlots.getSlot(0), level = frameSlots.getSlot(1), message = frameSlots.getSlot(2), loggerObject = frameSlots.getSlot(3), marker = frameSlots.getSlot(4), explicitArgCount = frameSlots.getSlot(5), explicitArg1 = frameSlots.getSlot(6), explicitArg2 = frameSlots.getSlot(7), throwable = frameSlots.getSlot(8),
                event;
        Object loggingEventObject;
        if (loggerObject == null) {
            return null;
        }
        final ClassLoader loader = loggerObject.getClass().getClassLoader();
        // Only events whose logger comes from the cached loader are handled, since the handles
        // belong to that loader's classes.
        if (this.loader != null) {
            if (loader != this.loader) {
                return null;
            }
        }
        if ((loggingEventObject = createEvent(loader,
                threadId, level, message, loggerObject, marker, explicitArgCount, explicitArg1, explicitArg2, throwable
        )) == null) {
            return null;
        }
        event = loggingEventObject;
        // Handles are looked up once. If createEvent returns null or a lookup throws, the loader
        // stays unset and the next call tries again.
        if (this.loader != null) {
            return event;
        }
        final Class ILoggingEvent = Class.forName("ch.qos.logback.classic.spi.ILoggingEvent", true, loader);
        this.timeStampMethod = ILoggingEvent.getDeclaredMethod("getTimeStamp");
        this.getLevelMethod = ILoggingEvent.getDeclaredMethod("getLevel");
        this.formattedMessageMethod = ILoggingEvent.getDeclaredMethod("getFormattedMessage");
        this.loggerNameMethod = ILoggingEvent.getDeclaredMethod("getLoggerName");
        this.toIntMethod = Class.forName("ch.qos.logback.classic.Level", true, loader).getDeclaredMethod("toInt");
        this.loader = loader;
        return event;
    }

    private static Object createEvent(ClassLoader loader, Object threadId, Object level, Object message, Object loggerObject, Object marker, Object explicitArgCount, Object explicitArg1, Object explicitArg2, Object throwable)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        final Class LoggingEvent;
        final Class Logger;
        final Class Level;
        final Constructor loggingEventCtor;
        final Object event;
        final Method setMarkerMethod;
        // Needs slot 0, which is later passed to setTimeStamp, and an Integer in slot 5; otherwise
        // no event is built.
        if (threadId == null || explicitArgCount == null || !(explicitArgCount instanceof Integer))
            return null;
        else {
            LoggingEvent = Class.forName("ch.qos.logback.classic.spi.LoggingEvent", true, loader);
            Logger = Class.forName("ch.qos.logback.classic.Logger", true, loader);
            Level = Class.forName("ch.qos.logback.classic.Level", true, loader);
        }
        final Object[] argArray;
        final int explicitArgCount_;
        // The count selects the argument array. 0 takes slot 6 as the whole array, and anything
        // other than null or an Object[] there gives null. 1 wraps slot 6, and 2 wraps slots 6 and
        // 7, so count 2 with a and b gives {a, b}. Any other count gives null.
        switch (explicitArgCount_ = ((Integer) explicitArgCount).intValue()) {
            case 0:
                if (explicitArg1 == null || explicitArg1 instanceof Object[]) {
                    argArray = (Object[]) explicitArg1;
                    break;
                } else {
                    return null;
                }
            case 1:
                argArray = new Object[]{explicitArg1};
                break;
            case 2:
                argArray = new Object[]{explicitArg1, explicitArg2};
                break;
            default:
                return null;
        }
        // Calls the constructor (fully qualified caller class, logger, level, message, throwable,
        // argument array) with a null first argument.
        event = (loggingEventCtor = LoggingEvent.getConstructor(String.class, Logger, Level, String.class, Throwable.class, Object[].class)).newInstance(
                null,
                loggerObject,
                level,
                message,
                throwable,
                argArray
        );
        // Any failure setting the time stamp, such as slot 0 not being a Long, discards the event
        // and returns null.
        try {
            final Method setTimeStamp;
            (setTimeStamp = event.getClass().getMethod("setTimeStamp", long.class)).invoke(event, threadId);
        } catch (Exception e) {
            return null;
        }
        // Setting the marker is best effort. If org.slf4j.Marker or setMarker cannot be found, or
        // the call fails, the event is returned without it.
        try {
            final Class iface;
            (setMarkerMethod = event.getClass().getMethod("setMarker", (iface = loader.loadClass("org.slf4j.Marker")))).invoke(event, marker);
        } catch (Exception e) {
            // do nothing
        }
        return event;
    }

    @Override
    protected final long readThreadId(Object event, FrameSlots frameSlots) throws IllegalAccessException, InvocationTargetException {
        // Returns the event's time stamp from getTimeStamp, unboxed to long.
        return (long) timeStampMethod.invoke(event);
    }

    @Override
    protected final int readLevel(Object event, FrameSlots frameSlots) throws IllegalAccessException, InvocationTargetException {
        final Object nLevel;
        if ((nLevel = getLevelMethod.invoke(event)) == null) {
            // no level: report 0
            return 0;
        } else {
            // Converts the Level object to an int with Level.toInt; a null level gives 0 above.
            return (Integer) toIntMethod.invoke(nLevel);
        }
    }

    @Override
    protected final String readName(Object event, FrameSlots frameSlots) throws IllegalAccessException, InvocationTargetException {
        // Returns the message with its arguments filled in, as getFormattedMessage produces it.
        return (String) formattedMessageMethod.invoke(event);
    }

    @Override
    protected final String readDescriptor(Object event, FrameSlots frameSlots) throws IllegalAccessException, InvocationTargetException {
        return (String) loggerNameMethod.invoke(event);
    }
}

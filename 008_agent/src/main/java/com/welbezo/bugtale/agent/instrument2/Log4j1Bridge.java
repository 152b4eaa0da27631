/*
 * Adapts log4j 1 calls captured in FrameSlots to EventWriter by building an
 * org.apache.log4j.spi.LoggingEvent through reflection and reading its fields back. resolveTarget
 * builds the event with the class loader of the captured category. The first call that succeeds
 * caches that loader and the reflective handles the read methods use, and later calls from any
 * other loader return null. The read methods therefore need a prior successful resolveTarget, and
 * expect the event object it returned.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Log4j1Bridge extends EventWriter {

    public static EventWriter create() {
        return new Log4j1Bridge();
    }

    // class loader the log4j classes were resolved from
    private ClassLoader loader = null;

    // org.apache.log4j.spi.LoggingEvent.timeStamp
    private Field timeStampField = null;
    // org.apache.log4j.spi.LoggingEvent.getLevel
    private Method getLevelMethod = null;
    // org.apache.log4j.spi.LoggingEvent.getRenderedMessage
    private Method renderedMessageMethod = null;
    // org.apache.log4j.spi.LoggingEvent.getLoggerName
    private Method loggerNameMethod = null;
    // org.apache.log4j.Priority.toInt
    private Method toIntMethod = null;

    private Log4j1Bridge() {
        super(LogAdviceSet.KIND_B);
    }

    @Override
    protected final Object resolveTarget(FrameSlots frameSlots) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        final Object
                nTimeStamp = frameSlots.getSlot(0), contentObject = frameSlots.getSlot(1), categoryObject = frameSlots.getSlot(2), priorityObject = frameSlots.getSlot(3), throwable = frameSlots.getSlot(4),
                event;
        Object loggingEventObject;
        if (categoryObject == null) {
            return null;
        }
        final ClassLoader loader = categoryObject.getClass().getClassLoader();
        // Once a loader is cached, only events from that same loader are handled, because the
        // cached handles belong to that loader's log4j classes.
        if (this.loader != null) {
            if (loader != this.loader) {
                return null;
            }
        }
        if ((loggingEventObject = createEvent(loader,
                nTimeStamp, contentObject, categoryObject, priorityObject, throwable
        )) == null) {
            return null;
        }
        event = loggingEventObject;
        // Handles are looked up only on the first success. A null from createEvent, or a failure
        // in these lookups, leaves the loader unset, so the next call retries.
        if (this.loader != null) {
            return event;
        }
        final Class LoggingEvent = Class.forName("org.apache.log4j.spi.LoggingEvent", true, loader);
        this.timeStampField = LoggingEvent.getDeclaredField("timeStamp");
        this.getLevelMethod = LoggingEvent.getDeclaredMethod("getLevel");
        this.renderedMessageMethod = LoggingEvent.getDeclaredMethod("getRenderedMessage");
        this.loggerNameMethod = LoggingEvent.getDeclaredMethod("getLoggerName");
        this.toIntMethod = Class.forName("org.apache.log4j.Priority", true, loader).getDeclaredMethod("toInt");
        this.loader = loader;
        return event;
    }

    private static Object createEvent(ClassLoader loader, Object nTimeStamp, Object message, Object category, Object priority, Object throwable)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        final Class LoggingEvent;
        final Class Priority;
        final Class Category;
        final Constructor loggingEventCtor;
        final Object event;
        // Without a time stamp no event is built, and resolveTarget returns null.
        if (nTimeStamp == null)
            return null;
        else {
            LoggingEvent = Class.forName("org.apache.log4j.spi.LoggingEvent", true, loader);
            Priority = Class.forName("org.apache.log4j.Priority", true, loader);
            Category = Class.forName("org.apache.log4j.Category", true, loader);
        }
        // Uses the six-argument constructor (category class name, category, time stamp, priority,
        // message, throwable). Reflection unboxes the boxed time stamp to the long parameter, and
        // the first argument is the name of the Category class itself.
        event = (loggingEventCtor = LoggingEvent.getConstructor(String.class, Category, long.class, Priority, Object.class, Throwable.class)).newInstance(
                Category.getName(),
                category,
                nTimeStamp,
                priority,
                message,
                throwable
        );
        return event;
    }

    @Override
    protected final long readThreadId(Object event, FrameSlots frameSlots) throws IllegalAccessException {
        // Returns the event's timeStamp field, unboxed from the value Field.get returns.
        return (long) timeStampField.get(event);
    }

    @Override
    protected final int readLevel(Object event, FrameSlots frameSlots) throws IllegalAccessException, InvocationTargetException {
        final Object nLevel;
        if ((nLevel = getLevelMethod.invoke(event)) == null) {
            // no level: report 0
            return 0;
        } else {
            // Converts the level object to an int through Priority.toInt.
            return ((Integer) toIntMethod.invoke(nLevel));
        }
    }

    @Override
    protected final String readName(Object event, FrameSlots frameSlots) throws IllegalAccessException, InvocationTargetException {
        // Returns the rendered message text, not the raw message object.
        return (String) renderedMessageMethod.invoke(event);
    }

    @Override
    protected final String readDescriptor(Object event, FrameSlots frameSlots) throws IllegalAccessException, InvocationTargetException {
        return (String) loggerNameMethod.invoke(event);
    }
}

/*
 * Adapts log4j 2 calls captured in FrameSlots to EventWriter without building an event:
 * resolveTarget only checks the slots and returns the inherited sentinel, and the read methods
 * take everything from the slots. The first successful resolveTarget caches the logger's class
 * loader and the reflective handles for the logger name, its messageFactory field,
 * Message.getFormattedMessage and Level.intLevel. Later calls from another loader return null.
 * readName rebuilds the message through the logger's own message factory and formats it with
 * getFormattedMessage.
 */
package com.welbezo.bugtale.agent.instrument2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Log4j2Bridge extends EventWriter {

    public static EventWriter create() {
        return new Log4j2Bridge();
    }

    private ClassLoader loader = null;

    // org.apache.logging.log4j.message.Message
    private Class messageType = null;
    // org.apache.logging.log4j.spi.AbstractLogger.getName
    private Method getNameMethod = null;
    // org.apache.logging.log4j.spi.AbstractLogger.messageFactory
    private Field messageFactoryField = null;
    // org.apache.logging.log4j.message.Message.getFormattedMessage
    private Method formattedMessageMethod = null;
    // org.apache.logging.log4j.Level.intLevel
    private Method intLevelMethod = null;

    private Log4j2Bridge() {
        super(LogAdviceSet.KIND_A);
    }

    @Override
    protected final Object resolveTarget(FrameSlots frameSlots) throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
        final Object
                threadId = frameSlots.getSlot(0), loggerObj = frameSlots.getSlot(1), messageObj = frameSlots.getSlot(4),
                nLevel = frameSlots.getSlot(6);
        // Slots 0, 1 and 4 must be set and slot 6 must be an Integer; readName later casts slot 6
        // without checking, relying on this test.
        if (loggerObj == null || threadId == null || messageObj == null || !(nLevel instanceof Integer)) {
            return null;
        }
        final ClassLoader loader = loggerObj.getClass().getClassLoader();
        if (this.loader != null) {
            if (loader == this.loader) {
                return sentinel;
            } else {
                return null;
            }
        }
        final Class AbstractLogger_ = Class.forName("org.apache.logging.log4j.spi.AbstractLogger", true, loader);
        this.getNameMethod = AbstractLogger_.getMethod("getName");
        this.messageFactoryField = AbstractLogger_.getDeclaredField("messageFactory");
        // The field is read with access checks turned off, since getDeclaredField can return a
        // non-public field.
        this.messageFactoryField.setAccessible(true);
        this.messageType = Class.forName("org.apache.logging.log4j.message.Message", true, loader);
        this.formattedMessageMethod = messageType.getDeclaredMethod("getFormattedMessage");
        this.intLevelMethod = Class.forName("org.apache.logging.log4j.Level", true, loader).getDeclaredMethod("intLevel");
        this.loader = loader;
        return sentinel;
    }

    @Override
    protected final long readThreadId(Object event, FrameSlots frameSlots) {
        final Object threadId;
        // Slot 0 is cast to Long; any other type throws ClassCastException.
        return (((Long) (threadId = frameSlots.getSlot(0))));
    }

    @Override
    protected final int readLevel(Object event, FrameSlots frameSlots) throws IllegalAccessException, InvocationTargetException {
        final Object nLevel;
        // The level object comes from slot 3, not from slot 6, which readName reads as a mode and
        // count.
        final Integer level = (Integer) intLevelMethod.invoke(nLevel = frameSlots.getSlot(3));

        return level;
    }

    @Override
    protected final String readName(Object event, FrameSlots frameSlots) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Object message = frameSlots.getSlot(4);
        final Object loggerObj = frameSlots.getSlot(1);
        final Object nLevel = frameSlots.getSlot(6);
        final Object args = frameSlots.getSlot(7);
        final Object messageFactory = messageFactoryField.get(loggerObj);
        final Object messageObject;
        final int level;
        // Slot 6 selects how the message is rebuilt. 0 takes the message alone, -1 takes a ready
        // Object[] from slot 7, and any other value passes copySlots(7, level) as the parameters.
        // A non-String message is accepted only with 0.
        if ((level = ((Integer) nLevel).intValue()) == 0) {
            // A String goes through newMessage(String), an existing Message is used as is, and any
            // other object goes through newMessage(Object).
            if (message instanceof String) {
                final Method newMessage;
                messageObject = (newMessage = messageFactory.getClass().getMethod("newMessage", String.class)).invoke(messageFactory, message);
            } else if (messageType.isAssignableFrom(message.getClass())) {
                messageObject = message;
            } else {
                final Method newMessage;
                messageObject = (newMessage = messageFactory.getClass().getMethod("newMessage", Object.class)).invoke(messageFactory, message);
            }
        } else if (message instanceof String) {
            if (level == -1) {
                // Without an Object[] in slot 7 there are no parameters to pass, so null is
                // returned.
                if (args instanceof Object[]) {
                    final Method newMessage;
                    messageObject = (newMessage = messageFactory.getClass().getMethod("newMessage", String.class, Object[].class)).invoke(messageFactory, message, args);
                } else return null;
            } else {
                final Method newMessage;
                messageObject = (newMessage = messageFactory.getClass().getMethod("newMessage", String.class, Object[].class)).invoke(messageFactory, message, formatArgument(level, frameSlots));
            }
        } else {
            return null;
        }
        // Every branch that reaches here ends in Message.getFormattedMessage on the rebuilt
        // message.
        return (String) formattedMessageMethod.invoke(messageObject);
    }

    @Override
    protected final String readDescriptor(Object event, FrameSlots frameSlots) throws IllegalAccessException, InvocationTargetException {
        final Object loggerObj = frameSlots.getSlot(1);
        return (String) getNameMethod.invoke(loggerObj);
    }

    private static Object formatArgument(int level, FrameSlots frameSlots) {
        return frameSlots.copySlots(7, level);
    }
}

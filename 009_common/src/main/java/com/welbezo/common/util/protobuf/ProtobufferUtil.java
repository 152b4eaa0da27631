package com.welbezo.common.util.protobuf;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageLite;
import com.google.protobuf.ProtocolMessageEnum;
import com.welbezo.common.util.collections.CollectionUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for protobuf operations.
 */
public class ProtobufferUtil {

    private static final Logger logger = LoggerFactory.getLogger(ProtobufferUtil.class);

    private static final String NEW_BUILDER_METHOD_NAME = "newBuilder";

    private static final String PARSE_FROM_METHOD_NAME = "parseFrom";

    /**
     * Shared by all callers; logSize does nothing until this is set to true.
     */
    private static boolean shouldLogSizes = false;

    public static void setShouldLogSizes(boolean shouldLogSizes) {
        ProtobufferUtil.shouldLogSizes = shouldLogSizes;
        logger.debug("Logging proto sizes: {}", shouldLogSizes);
    }

    public static <T extends Message> T jsonToMessage(
        InputStream stream,
        Class<T> messageType,
        Message.Builder builder) {

        return jsonToMessage(stream, null, messageType, builder, true);
    }

    /**
     * Returns null on any merge or build failure. Socket timeouts are logged even when
     * logOnParsingError is false. A null or empty charset uses the platform default. The builder
     * is merged into, so any content it already holds stays in the result.
     */
    public static <T extends Message> T jsonToMessage(
        InputStream stream,
        String charsetEncoding,
        Class<T> messageType,
        Message.Builder builder,
        boolean logOnParsingError) {

        try {
            InputStreamReader streamReader;
            if (Strings.isNullOrEmpty(charsetEncoding)) {
                streamReader = new InputStreamReader(stream);
            } else {
                streamReader = new InputStreamReader(stream, charsetEncoding);
            }

            JsonFormat.merge(streamReader, builder);
        } catch (Exception e) {
            if (e instanceof SocketTimeoutException) {
                logger.error("Socket timeout while merging JSON stream to builder", e);
            } else if (logOnParsingError) {
                logger.error("Unable to merge JSON stream to builder", e);
            }
            return null;
        }

        try {
            // build fails if required fields are unset, and cast fails if the builder produces
            // another type; both return null.
            return messageType.cast(builder.build());
        } catch (Exception e) {
            logger.error("Error casting builder to message class", e);
            return null;
        }
    }

    /**
     * Returns null if no builder can be created for the class or if the JSON does not parse.
     */
    public static <T extends Message> T jsonToMessage(String json, Class<T> messageType) {
        Message.Builder requestBuilder = createNewMessageBuilder(messageType);
        if (requestBuilder == null) {
            return null;
        }
        return jsonToMessage(json, messageType, requestBuilder);
    }

    public static <T extends Message> T jsonToMessage(String input, Class<T> messageType, Message.Builder builder) {
        try {
            JsonFormat.merge(input, builder);
        } catch (Exception e) {
            // The whole input string goes into the error log.
            logger.error("Unable to merge JSON string to builder: " + input, e);
            return null;
        }

        try {
            return messageType.cast(builder.build());
        } catch (Exception e) {
            logger.error("Error casting builder to message class", e);
            return null;
        }
    }

    /**
     * Logs the size of the given protobuffer message to the given logger.
     */
    public static <T extends Message> void logSize(Logger logger, T message) {
        if (!shouldLogSizes) {
            return;
        }

        if (message != null) {
            int size = message.getSerializedSize();
            logger.debug("Proto Message: {} - size: {} bytes", message.getClass().getSimpleName(), size);
        } else {
            logger.debug("Proto Message: null!");
        }
    }

    /**
     * Reads file and converts to message.
     */
    public static <T extends MessageLite> T fileToMessageLite(
        File file, Class<T> messageType, MessageLite.Builder builder) {
        byte[] data;
        try {
            data = FileUtils.readFileToByteArray(file);
        } catch (Exception e) {
            // Only the file is logged, not the exception.
            logger.error("Error reading file {}", file);
            return null;
        }
        try {
            builder.mergeFrom(data);
        } catch (InvalidProtocolBufferException e) {
            logger.error("Error parsing proto", e);
            return null;
        }
        // Unlike read and parse failures, an exception from build or cast here is not caught and
        // reaches the caller.
        return messageType.cast(builder.build());
    }

    /**
     * Create protocol-buffer's new Builder with reflection.
     * @return null if error happened
     */
    public static <T extends Message> Message.Builder createNewMessageBuilder(Class<T> clazz) {
        try {
            // The proto's builder creation (Proto.newBuilder()) is a static
            // method with no parameter, so with reflection it is invoked with
            // a null receiver and no arguments.
            Method newBuilderMethod = clazz.getDeclaredMethod(NEW_BUILDER_METHOD_NAME);
            Object newBuilderResultObj = newBuilderMethod.invoke(null);
            return (Message.Builder) newBuilderResultObj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Used to call Builder.mergeFrom() without recursion depth limitation of
     * given data input.
     * @param builder builder to merge into
     * @param bytes bytes input for Message.Builder's mergeFrom method
     * @return the given builder after merging
     */
    public static Message.Builder mergeFromUnlimited(Message.Builder builder, byte[] bytes) throws IOException {
        CodedInputStream cis = CodedInputStream.newInstance(bytes);
        // Replaces the stream's default nesting limit, so nesting depth is then bounded only by
        // the thread's stack.
        cis.setRecursionLimit(Integer.MAX_VALUE);
        return builder.mergeFrom(cis);
    }

    /**
     * Used to call parseFrom in order to create new message without recursion
     * depth limitation of given data input.
     * 
     * @param clazz protocol-buffer class should extending
     *            com.google.protobuf.Message , so that there will be a
     *            parseFrom method.
     * @param bytes bytes input for the message's parseFrom method
     * @return a new message , or null if failed
     */
    @SuppressWarnings("unchecked")
    public static <T extends Message> T parseFromUnlimited(Class<T> clazz, byte[] bytes) {
        try {
            CodedInputStream cis = CodedInputStream.newInstance(bytes);
            cis.setRecursionLimit(Integer.MAX_VALUE);

            // Needs a static parseFrom(CodedInputStream) declared on clazz itself. Parse errors
            // and reflection errors alike return null with nothing logged.
            Method parseFromMethod = clazz.getDeclaredMethod(PARSE_FROM_METHOD_NAME, CodedInputStream.class);
            Object parseFromResultObj = parseFromMethod.invoke(null, cis);
            return (T) parseFromResultObj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a set of protobuffer objects to a set of strings.
     */
    public static Set<String> protoToStringSet(Set<? extends Message> protoSet) {
        Set<String> stringSet = Sets.newHashSet();

        // Empty input gives an empty set. Messages whose JSON text is identical collapse into one
        // string.
        if (!CollectionUtil.safeIsEmpty(protoSet)) {
            for (Message item : protoSet) {
                stringSet.add(JsonFormat.printToString(item));
            }
        }

        return stringSet;
    }

    /**
     * Loads a set of protobuffer objects from a set of strings.
     */
    public static <T extends Message> Set<T> stringToProtoSet(Set<String> stringSet, Class<T> clazz) {
        Set<T> protoSet = Sets.newHashSet();

        if (!CollectionUtil.safeIsEmpty(stringSet)) {
            for (String item : stringSet) {
                // A string that fails to parse adds null to the result, so the set can hold one
                // null element.
                protoSet.add(jsonToMessage(item, clazz));
            }
        }

        return protoSet;
    }

    /**
     * Converts a set of protoEnums to a set of strings.
     */
    public static Set<String> enumToStringSet(Set<? extends ProtocolMessageEnum> enumSet) {
        Set<String> stringSet = Sets.newHashSet();

        if (!CollectionUtil.safeIsEmpty(enumSet)) {
            for (ProtocolMessageEnum item : enumSet) {
                // stringToEnumSet reads these back with Enum.valueOf, which accepts only exact
                // constant names.
                stringSet.add(item.toString());
            }
        }

        return stringSet;
    }

    /**
     * Loads a set of protoEnums from a set of strings.
     */
    public static <T extends Enum<T>> Set<T> stringToEnumSet(Set<String> stringSet, Class<T> clazz) {
        Set<T> enumSet = Sets.newHashSet();

        if (!CollectionUtil.safeIsEmpty(stringSet)) {
            for (String item : stringSet) {
                // Enum.valueOf throws for an unknown name. This is not caught, so one bad string
                // fails the whole call.
                enumSet.add(Enum.valueOf(clazz, item));
            }
        }

        return enumSet;
    }

    /**
     * Returns whether two protobuffer objects of same type are equal.
     */
    public static <T extends MessageLite> boolean checkEquals(T m1, T m2, Comparator<T> comp) {
        // comparison result is 0 if m1 and m2 are "equal" according to the
        // given comparator.
        return comp.compare(m1, m2) == 0;
    }

    /**
     * Returns whether the at least one of the objects in the collection is
     * equal to the given message.
     */
    public static <T extends MessageLite> boolean collectionContains(Collection<T> c, T m, Comparator<T> comp) {
        // Matching uses the comparator, not equals, and stops at the first match; an empty
        // collection gives false.
        for (T t : c) {
            if (checkEquals(t, m, comp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One way converts between message (usually aimed at converting a serialised proto into another)
     */
    public static <T extends Message> T messageConvert(Class<T> resultMessageType, Message.Builder resultBuilder, Message inputMessage) {
        try {
            // Serializes and reparses, so fields match by field number, not by name. The two types
            // must agree on numbers and wire types. The exception is not logged, and resultBuilder
            // keeps whatever was merged into it.
            return resultMessageType.cast(resultBuilder.mergeFrom(inputMessage.toByteArray()).build());
        } catch (Exception e) {
            logger.error("Failed to convert into {}.", resultMessageType);
            return null;
        }
    }
}

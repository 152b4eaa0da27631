package com.welbezo.common.util.protobuf;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.IOException;

/**
 * JSON text for protobuf messages, handed on to protobuf-java-util's JsonFormat. Field names are
 * the proto names, the output is on one line, and unknown fields in the input are ignored.
 */
public class JsonFormat {

    private static final com.google.protobuf.util.JsonFormat.Printer PRINTER =
            com.google.protobuf.util.JsonFormat.printer().preservingProtoFieldNames().omittingInsignificantWhitespace();
    private static final com.google.protobuf.util.JsonFormat.Parser PARSER =
            com.google.protobuf.util.JsonFormat.parser().ignoringUnknownFields();

    /**
     * A message that JSON cannot carry (such as one holding an Any of an unknown type) throws
     * IllegalArgumentException.
     */
    public static String printToString(Message message) {
        try {
            return PRINTER.print(message);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void merge(CharSequence input, Message.Builder builder) throws IOException {
        PARSER.merge(input.toString(), builder);
    }

    public static void merge(Readable input, Message.Builder builder) throws IOException {
        StringBuilder text = new StringBuilder();
        java.nio.CharBuffer buffer = java.nio.CharBuffer.allocate(4096);

        while (input.read(buffer) != -1) {
            buffer.flip();
            text.append(buffer);
            buffer.clear();
        }

        merge(text, builder);
    }
}

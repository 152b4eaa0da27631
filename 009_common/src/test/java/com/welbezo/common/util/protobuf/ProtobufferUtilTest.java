/*
 * Converts a PEncryptedData message to JSON through protoToStringSet and back through
 * jsonToMessage, then checks the result equals the original.
 */
package com.welbezo.common.util.protobuf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Sets;
import com.welbezo.common.messages.CryptoProto.PEncryptedData;

import org.junit.jupiter.api.Test;

class ProtobufferUtilTest {

    @Test
    void messageGoesToJsonAndBack() {
        PEncryptedData message = PEncryptedData.newBuilder().setSalt("s").setIv("i").setIsEncrypted(true)
                .addCiphertext("a").addCiphertext("b").build();

        // A one-element set gives a single JSON string, taken with iterator().next().
        String json = ProtobufferUtil.protoToStringSet(Sets.newHashSet(message)).iterator().next();

        assertEquals(message, ProtobufferUtil.jsonToMessage(json, PEncryptedData.class));
    }
}

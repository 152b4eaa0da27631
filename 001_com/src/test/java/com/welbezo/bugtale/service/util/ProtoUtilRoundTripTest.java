/*
 * Checks that a class-output message converted to its twin message type keeps its values and gains
 * no unknown fields, and that converting the twin back gives a message equal to the first.
 */
package com.welbezo.bugtale.service.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.welbezo.common.messages.DecompileProto;
import com.welbezo.common.messages.UnobfuscableProto;

class ProtoUtilRoundTripTest {
    @Test
    void classOutputKeepsItsValuesThroughUnobfuscateAndObfuscate() {
        DecompileProto.PSourceCodePostprocessorClassOutput output = DecompileProto.PSourceCodePostprocessorClassOutput
                .newBuilder()
                .setJarName("app.jar").setClassName("a/B").setSourceCode("class B {}").setIsAttached(true)
                .addMethods(DecompileProto.PSourceCodeMethod.newBuilder().setName("run").setSourcePos(7)
                        .addItems(DecompileProto.PSourceCodeItem.newBuilder()
                                .setType(DecompileProto.PSourceCodeItemType.FIELD_ASSIGN).setFieldName("f")))
                .build();

        UnobfuscableProto.PSourceCodePostprocessorClassOutputUnobfuscated twin = UnobfuscateProtoUtil.unobfuscate(output);
        assertEquals("a/B", twin.getClassName());
        assertTrue(twin.getIsAttached());
        assertEquals(7, twin.getMethods(0).getSourcePos());
        // An empty unknown-field map means no top-level field of the source fell through as
        // unrecognized data in the twin.
        assertTrue(twin.getUnknownFields().asMap().isEmpty());

        // Protobuf equality compares all fields, so this also covers the nested item with its type
        // and field name, which the checks above don't read.
        assertEquals(output, ObfuscateProtoUtil.obfuscate(twin));
    }
}

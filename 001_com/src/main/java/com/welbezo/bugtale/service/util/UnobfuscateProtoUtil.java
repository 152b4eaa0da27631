package com.welbezo.bugtale.service.util;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.CryptoProto;
import com.welbezo.common.messages.DecompileProto;
import com.welbezo.common.messages.KeyProto;
import com.welbezo.common.messages.UnobfuscableProto;

public class UnobfuscateProtoUtil
{
    public static UnobfuscableProto.PSourceCodePostprocessorClassOutputUnobfuscated unobfuscate(
            DecompileProto.PSourceCodePostprocessorClassOutput input)
    {
        // The bytes come straight from toByteArray, so a failure here points to a disagreement
        // between the two definitions.
        byte[] bytes = input.toByteArray();

        try
        {
            return UnobfuscableProto.PSourceCodePostprocessorClassOutputUnobfuscated.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e)
        {
            throw new IllegalStateException("PSourceCodePostprocessorOutput mismatch in obfuscated version");
        }
    }

    /**
     * A PRequestLocation built by KeyUtil passes through unchanged at the byte level; only fields
     * whose numbers the target defines can be read back.
     */
    public static UnobfuscableProto.PRequestLocationUnobfuscated unobfuscate(KeyProto.PRequestLocation input)
    {
        byte[] bytes = input.toByteArray();

        try
        {
            return UnobfuscableProto.PRequestLocationUnobfuscated.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e)
        {
            throw new IllegalStateException("PRequestLocationUnobfuscated mismatch in obfuscated version");
        }
    }

    /**
     * The message in each exception names the type involved, which tells which pair of definitions
     * failed.
     */
    public static UnobfuscableProto.PInternalHitHeaderUnobfuscated unobfuscate(AgentProto.PInternalHitHeader input)
    {
        byte[] bytes = input.toByteArray();

        try
        {
            return UnobfuscableProto.PInternalHitHeaderUnobfuscated.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e)
        {
            throw new IllegalStateException("PInternalHitHeaderUnobfuscated mismatch in obfuscated version");
        }
    }

    public static UnobfuscableProto.PEncryptedDataUnobfuscated unobfuscate(CryptoProto.PEncryptedData input)
    {
        // PEncryptedData can also be converted in the opposite direction, so a value can travel to
        // the other type and back with the same bytes.
        byte[] bytes = input.toByteArray();

        try
        {
            return UnobfuscableProto.PEncryptedDataUnobfuscated.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e)
        {
            throw new IllegalStateException("PEncryptedData mismatch in obfuscated version");
        }
    }

    public static UnobfuscableProto.PApplicationKeyUnobfuscated unobfuscate(KeyProto.PApplicationKey input)
    {
        // The service, classpath and main-class ids of an application key are readable after the
        // parse only if the target defines their field numbers.
        byte[] bytes = input.toByteArray();

        try
        {
            return UnobfuscableProto.PApplicationKeyUnobfuscated.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e)
        {
            throw new IllegalStateException("PApplicationKey mismatch in obfuscated version");
        }
    }
}

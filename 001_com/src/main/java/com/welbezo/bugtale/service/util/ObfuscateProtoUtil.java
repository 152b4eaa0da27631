package com.welbezo.bugtale.service.util;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welbezo.common.messages.ChronosProto;
import com.welbezo.common.messages.CryptoProto;
import com.welbezo.common.messages.DecompileProto;
import com.welbezo.common.messages.TailorProto;
import com.welbezo.common.messages.UnobfuscableProto;

public class ObfuscateProtoUtil
{
    public static TailorProto.PTailorRequestHeader obfuscate(UnobfuscableProto.PTailorRequestHeaderUnobfuscated input)
    {
        // toByteArray produces the standard wire encoding, which any message type with matching
        // field numbers can read back.
        byte[] bytes = input.toByteArray();

        try
        {
            TailorProto.PTailorRequestHeader output = TailorProto.PTailorRequestHeader.parseFrom(bytes);

            return output;
        } catch (InvalidProtocolBufferException e)
        {
            // Only a malformed byte stream gets here; a field number the target does not know does
            // not by itself fail the parse.
            throw new IllegalStateException("PTailorRequestHeader mismatch in obfuscated version");
        }
    }

    public static CryptoProto.PEncryptedData obfuscate(UnobfuscableProto.PEncryptedDataUnobfuscated input)
    {
        byte[] bytes = input.toByteArray();

        try
        {
            // Java overload resolution picks the method from the argument's static type, so each
            // input type maps to exactly one target.
            CryptoProto.PEncryptedData output = CryptoProto.PEncryptedData.parseFrom(bytes);

            return output;
        } catch (InvalidProtocolBufferException e)
        {
            throw new IllegalStateException("PEncryptedData mismatch in obfuscated version");
        }
    }

    public static DecompileProto.PSourceCodePostprocessorClassOutput obfuscate(
            UnobfuscableProto.PSourceCodePostprocessorClassOutputUnobfuscated input)
    {
        byte[] bytes = input.toByteArray();

        try
        {
            DecompileProto.PSourceCodePostprocessorClassOutput output =
                    DecompileProto.PSourceCodePostprocessorClassOutput.parseFrom(bytes);

            return output;
        } catch (InvalidProtocolBufferException e)
        {
            throw new IllegalStateException("PSourceCodePostprocessorClassOutput mismatch in obfuscated version");
        }
    }

    public static ChronosProto.PChronosData obfuscate(UnobfuscableProto.PChronosDataUnobfuscated input)
    {
        byte[] bytes = input.toByteArray();

        try
        {
            // This follows the same pattern as the overloads above; only the target type differs.
            ChronosProto.PChronosData output =
                    ChronosProto.PChronosData.parseFrom(bytes);

            return output;
        } catch (InvalidProtocolBufferException e)
        {
            throw new IllegalStateException("PChronosData mismatch in obfuscated version");
        }
    }
}

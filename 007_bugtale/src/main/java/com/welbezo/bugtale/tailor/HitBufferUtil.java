/*
 * Writes and reads the hit buffer byte format, in which every section is a big-endian int length
 * followed by that many bytes. buildCompleteBuffer puts a version int in front of the live, dead,
 * groups/paths and live headers sections, and readCompleteBuffer splits them back out into a
 * HitBuffer. buildLiveBuffer writes the layout that readLiveBuffer later parses from the live
 * section into a LiveBuffer. Every read checks a length against the bytes remaining before it
 * allocates.
 */
package com.welbezo.bugtale.tailor;

import com.welbezo.bugtale.versioning.UnsupportedVersionException;
import com.welbezo.common.messages.UtilProto;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HitBufferUtil {

    /**
     * Only version 1 passes isHitBufferVersionSupported; both building and reading reject any
     * other version with UnsupportedVersionException.
     */
    public static final int MIN_SUPPORTED_HIT_BUFFER_VERSION = 1;
    public static final int MAX_SUPPORTED_HIT_BUFFER_VERSION = 1;
    
    public static final int RESOURCE_HASHES_METADATA_MAGIC = 0xFACEBEA7;
    public static final int RESOURCE_HASHES_METADATA_VERSION = 1;
    
    public static final int FRAME_HEADERS_METADATA_MAGIC = 0xBA7FACED;
    public static final int FRAME_HEADERS_METADATA_VERSION = 1;
    
    /**
     * Serializes the live, dead, groups/paths and live headers parts into a single ByteBuffer,
     * each part prefixed with its length.
     */
    public static ByteBuffer buildCompleteBuffer(
        int hitBufferVersion,
        byte[] liveOutputBytes,
        byte[] deadOutputBytes,
        byte[] liveHeadersData,
        ByteBuffer groupsPathsOutput)
    {
        if (!isHitBufferVersionSupported(hitBufferVersion)) {
            throw new UnsupportedVersionException("Hit buffer version " + hitBufferVersion + " is not supported by this HitBufferUtil.");
        }
        // Read before writing because put(ByteBuffer) below consumes the source, advancing its
        // position to its limit.
        int groupsPathsOutputLength = groupsPathsOutput.remaining();
        // Five 4-byte headers plus the payloads. For example, live 10, dead 0, groups 3 and
        // headers 5 bytes give 20 + 18 = 38 bytes.
        ByteBuffer completeOutput = ByteBuffer.allocate(
            4 + // hitBufferVersion
            4 + liveOutputBytes.length + // liveOutput
            4 + deadOutputBytes.length + // deadOutput
            4 + groupsPathsOutputLength + // groupsPathsOutput
            4 + liveHeadersData.length // liveHeadersData
        );
        completeOutput.order(ByteOrder.BIG_ENDIAN);
        completeOutput.putInt(hitBufferVersion);
        
        completeOutput.putInt(liveOutputBytes.length);
        completeOutput.put(liveOutputBytes);
        
        completeOutput.putInt(deadOutputBytes.length);
        completeOutput.put(deadOutputBytes);
        
        completeOutput.putInt(groupsPathsOutputLength);
        if (groupsPathsOutputLength != 0) {
            completeOutput.put(groupsPathsOutput);    
        }
        
        completeOutput.putInt(liveHeadersData.length);
        completeOutput.put(liveHeadersData);
        
        // Returned with its position at the end, not flipped, as are the live and dead buffers, so
        // a reader must flip or rewind it first.
        return completeOutput;
    }
    
    public static HitBuffer readCompleteBuffer(byte[] hitData, UtilProto.PTakipiVersions versions) {
        ByteBuffer hitBuffer = ByteBuffer.wrap(hitData).order(ByteOrder.BIG_ENDIAN);
        // A buffer shorter than four bytes makes getInt throw BufferUnderflowException before the
        // version check runs.
        int hitBufferVersion = hitBuffer.getInt();
        if (!isHitBufferVersionSupported(hitBufferVersion)) {
            throw new UnsupportedVersionException("Hit buffer version " + hitBufferVersion + " is not supported by this HitBufferUtil.");
        }
        
        // Sections must be read in the order buildCompleteBuffer wrote them: live, dead,
        // groups/paths, then live headers. Any bytes after the last section are ignored.
        byte[] liveData = readSubBuffer(hitBuffer);
        byte[] deadData = readSubBuffer(hitBuffer);
        byte[] groupsPathsData = readSubBuffer(hitBuffer);
        byte[] liveHeadersData = readSubBuffer(hitBuffer);
        
        // The constructor order differs from the read order: live headers come first and live data
        // last.
        return new HitBuffer(hitBufferVersion, liveHeadersData, groupsPathsData, deadData, liveData, versions);
    }
    
    public static ByteBuffer buildLiveBuffer(byte[] decodedClassJars, byte[] liveStack, byte[] encryptedLiveVariables, int actualLiveDataSize) {
        ByteBuffer liveOutput = ByteBuffer.allocate(
            // VV decodedClassJars
            4 + decodedClassJars.length +
            // VV liveStack
            4 + liveStack.length + 
            // VV encryptedLiveVariablesLength, actualLiveDataSize
            4 + 4 +
            // VV live variables
            encryptedLiveVariables.length
        );
        liveOutput.order(ByteOrder.BIG_ENDIAN);
        
        liveOutput.putInt(decodedClassJars.length);
        liveOutput.put(decodedClassJars);
        
        liveOutput.putInt(liveStack.length);
        liveOutput.put(liveStack);
        
        // Two ints come before the encrypted bytes: first their length, then actualLiveDataSize,
        // which readLiveBuffer returns as the decrypted length.
        liveOutput.putInt(encryptedLiveVariables.length);
        liveOutput.putInt(actualLiveDataSize);
        liveOutput.put(encryptedLiveVariables);
        
        return liveOutput;
    }
    
    public static LiveBuffer readLiveBuffer(HitBuffer hitBuffer) {
        byte[] liveData = hitBuffer.getLiveData();
        
        ByteBuffer liveBuffer = ByteBuffer.wrap(liveData);
        liveBuffer.order(ByteOrder.BIG_ENDIAN);
        
        byte[] decodedClassJars = readSubBuffer(liveBuffer);
        byte[] liveStack = readSubBuffer(liveBuffer);
        // Not read through readSubBuffer because the second int sits between this length and the
        // bytes it counts.
        int encryptedLiveVariablesLength = liveBuffer.getInt();
        int decryptedLiveVariablesLength = liveBuffer.getInt();
        checkLength(liveBuffer, encryptedLiveVariablesLength);
        byte[] encryptedLiveVariables = new byte[encryptedLiveVariablesLength];
        liveBuffer.get(encryptedLiveVariables);
        
        return new LiveBuffer(decodedClassJars, liveStack, encryptedLiveVariables, decryptedLiveVariablesLength);
    }

    public static ByteBuffer buildDeadBuffer(byte[] deadData, byte[] encryptedDeadVariables) {
        ByteBuffer deadOutput = ByteBuffer.allocate(
            4 + deadData.length + 
            // VV encryptedDeadVariablesLength
            4 + encryptedDeadVariables.length
        );
        deadOutput.order(ByteOrder.BIG_ENDIAN);
        deadOutput.putInt(deadData.length);
        deadOutput.put(deadData);
        
        deadOutput.putInt(encryptedDeadVariables.length);
        deadOutput.put(encryptedDeadVariables);
        return deadOutput;
    }

    /**
     * Copies the section into a new array, so the result does not share storage with the wrapped
     * input.
     */
    private static byte[] readSubBuffer(ByteBuffer buffer) {
        int length = buffer.getInt();
        checkLength(buffer, length);
        byte[] result = new byte[length];
        buffer.get(result);
        return result;
    }
    
    private static void checkLength(ByteBuffer buffer, int length) {
        // A negative or too-large length from corrupt input throws BufferUnderflowException here
        // instead of reaching new byte[] or get.
        if (length < 0 || length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
    }
    
    private static boolean isHitBufferVersionSupported(int hitBufferVersion) {
        return hitBufferVersion >= MIN_SUPPORTED_HIT_BUFFER_VERSION && hitBufferVersion <= MAX_SUPPORTED_HIT_BUFFER_VERSION;
    }
}

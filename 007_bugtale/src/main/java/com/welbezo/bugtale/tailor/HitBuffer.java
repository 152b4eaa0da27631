/*
 * Holds the decoded parts of a hit buffer: its version, the live headers, the groups/paths, dead
 * and live byte sections, and the PTakipiVersions passed in alongside. The arrays are kept by
 * reference as given. wrapLiveHeadersOffsetsData uses the frame count at the start of the live
 * headers to skip past the header table.
 */
package com.welbezo.bugtale.tailor;

import com.welbezo.common.messages.UtilProto;

import java.nio.ByteBuffer;

public class HitBuffer {

    private final int hitBufferVersion;
    private final byte[] liveHeadersData;
    private final byte[] groupsPathsData;
    private final byte[] deadData;
    private final byte[] liveData;
    private final UtilProto.PTakipiVersions versions;
    
    public HitBuffer(int hitBufferVersion, byte[] liveHeadersData, byte[] groupsPathsData, byte[] deadData, byte[] liveData, UtilProto.PTakipiVersions versions) {
        this.hitBufferVersion = hitBufferVersion;
        this.liveHeadersData = liveHeadersData;
        this.groupsPathsData = groupsPathsData;
        this.deadData = deadData;
        this.liveData = liveData;
        this.versions = versions;
    }
    
    public int getHitBufferVersion() {
        return hitBufferVersion;
    }
    public byte[] getLiveHeadersData() {
        return liveHeadersData;
    }
    
    /**
     * Wraps the live headers data and positions the buffer right after the frame headers table.
     */
    public static ByteBuffer wrapLiveHeadersOffsetsData(int bufferVersion, byte[] liveHeadersData) {
        // Each frame header takes six ints, plus one byte from buffer version 13 on. With 2 frames
        // at version 13, the position becomes 4 + 2 * 25 = 54.
        int frameSize = 6*4 + (bufferVersion >= 13? 1: 0);
        ByteBuffer offsetsData = ByteBuffer.wrap(liveHeadersData);
        // The first int is the frame count. wrap leaves the buffer big-endian, which is the
        // ByteBuffer default.
        int numFrames = offsetsData.getInt();
        offsetsData.position(4 + numFrames*frameSize);
        return offsetsData;
    }
    public byte[] getGroupsPathsData() {
        return groupsPathsData;
    }
    public byte[] getDeadData() {
        return deadData;
    }
    public byte[] getLiveData() {
        return liveData;
    }
    public UtilProto.PTakipiVersions getVersions() {
        return versions;
    }
}

/*
 * Packs a batch of hits into two contiguous byte arrays, one of plain hit data and one of
 * encrypted hit data, plus one (offset, length) pair per hit that locates it inside them. A batch
 * is built in one of two ways. create lays in-memory HitStorageData end to end itself. fromProto
 * takes the arrays and positions exactly as they arrive in an upload proto. Readers fetch a whole
 * array and slice it with the position for a hit index.
 */
package com.welbezo.bugtale.service.storage.data;

import com.google.common.collect.Lists;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.util.collections.IntPair;

import java.nio.ByteBuffer;
import java.util.List;

public class HitBatchStorageData {
    private final byte[] totalHitData;
    private final byte[] totalEncryptedHitData;
    /**
     * One pair per hit, in batch order; hit i occupies totalHitData from offset up to offset plus
     * length.
     */
    private final List<IntPair> hitDataPositions;
    private final List<IntPair> encryptedHitDataPositions;

    private HitBatchStorageData(
            byte[] totalHitData,
            byte[] totalEncryptedHitData,
            List<IntPair> hitDataPositions,
            List<IntPair> encryptedHitDataPositions) {
        this.totalHitData = totalHitData;
        this.totalEncryptedHitData = totalEncryptedHitData;
        this.hitDataPositions = hitDataPositions;
        this.encryptedHitDataPositions = encryptedHitDataPositions;
    }

    /**
     * Makes two passes over the list in the same order. The first records each hit's offset as the
     * running sum of the earlier lengths and sizes the arrays. The second copies the bytes in, so
     * each copy lands exactly at its recorded offset. Example: hit lengths 3 and 5 give positions
     * (0,3) and (3,5) and an 8-byte array. An empty list gives zero-length arrays and no
     * positions. A null array in any hit throws NullPointerException, and lengths summing past
     * Integer.MAX_VALUE overflow the int offsets.
     */
    public static HitBatchStorageData create(List<HitStorageData> hitStorageDatas) {
        List<IntPair> hitDataPositions = Lists.newArrayList();
        List<IntPair> encryptedHitDataPositions = Lists.newArrayList();

        int currentHitDataOffset = 0;
        int currentEncryptedHitDataOffset = 0;
        for (HitStorageData hitStorageData : hitStorageDatas) {
            int hitDataLength = hitStorageData.getHitData().length;
            int encryptedHitDataLength = hitStorageData.getEncryptedHitData().length;
            hitDataPositions.add(IntPair.of(currentHitDataOffset, hitDataLength));
            encryptedHitDataPositions.add(IntPair.of(currentEncryptedHitDataOffset, encryptedHitDataLength));

            currentHitDataOffset += hitDataLength;
            currentEncryptedHitDataOffset += encryptedHitDataLength;
        }

        byte[] totalHitData = new byte[currentHitDataOffset];
        byte[] totalEncryptedHitData = new byte[currentEncryptedHitDataOffset];

        // wrap writes straight into the arrays that are returned, and each put moves the buffer
        // position forward by the length copied.
        ByteBuffer totalHitDataBuffer = ByteBuffer.wrap(totalHitData);
        ByteBuffer totalEncryptedHitDataBuffer = ByteBuffer.wrap(totalEncryptedHitData);
        for (HitStorageData hitStorageData : hitStorageDatas) {
            totalHitDataBuffer.put(hitStorageData.getHitData());
            totalEncryptedHitDataBuffer.put(hitStorageData.getEncryptedHitData());
        }

        return new HitBatchStorageData(totalHitData, totalEncryptedHitData, hitDataPositions, encryptedHitDataPositions);
    }

    public static HitBatchStorageData fromProto(ServiceProto.PUploadHitData proto) {
        ServiceProto.PAddHitRequestBatch batchProto = proto.getAddHitRequest();
        List<ServiceProto.PAddHitRequest> addHitRequests = batchProto.getAddHitRequestList();
        List<IntPair> hitDataPositions = Lists.newArrayList();
        List<IntPair> encryptedHitDataPositions = Lists.newArrayList();
        for (ServiceProto.PAddHitRequest addHitRequest : addHitRequests) {
            hitDataPositions.add(IntPair.of(addHitRequest.getDataOffset(), addHitRequest.getDataLength()));
            // An encrypted position is added only for requests with both hybrid fields set, so
            // this list can be shorter than hitDataPositions, and its indexes count only those
            // requests.
            if (addHitRequest.hasHybridDataOffset() && addHitRequest.hasHybridDataLength()) {
                encryptedHitDataPositions.add(IntPair.of(addHitRequest.getHybridDataOffset(), addHitRequest.getHybridDataLength()));
            }
        }

        byte[] totalHitData = proto.getTotalHitData().toByteArray();
        byte[] totalEncryptedHitData = proto.getTotalEncryptedHitData().toByteArray();

        return new HitBatchStorageData(totalHitData, totalEncryptedHitData, hitDataPositions, encryptedHitDataPositions);
    }

    /**
     * Returns the internal array itself, so changes made by the caller show in this batch.
     */
    public byte[] getTotalHitData() {
        return totalHitData;
    }

    public byte[] getTotalEncryptedHitData() {
        return totalEncryptedHitData;
    }

    /**
     * The pair is (offset, length) into getTotalHitData; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public IntPair getHitDataPosition(int index) {
        return hitDataPositions.get(index);
    }

    public IntPair getEncryptedHitDataPosition(int index) {
        return encryptedHitDataPositions.get(index);
    }
}

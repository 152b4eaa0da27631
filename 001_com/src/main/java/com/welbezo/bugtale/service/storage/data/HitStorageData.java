/*
 * Holds one hit's plain bytes and encrypted bytes; HitBatchStorageData.create reads the length of
 * both arrays, so neither may be null.
 */
package com.welbezo.bugtale.service.storage.data;

public class HitStorageData {
    private final byte[] hitData;
    private final byte[] encryptedHitData;

    public HitStorageData(byte[] hitData, byte[] encryptedHitData) {
        this.hitData = hitData;
        this.encryptedHitData = encryptedHitData;
    }

    public byte[] getHitData() {
        return hitData;
    }

    public byte[] getEncryptedHitData() {
        return encryptedHitData;
    }
}

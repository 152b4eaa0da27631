/*
 * Holds the four parts that readLiveBuffer extracts from a hit buffer's live section, keeping the
 * arrays by reference.
 */
package com.welbezo.bugtale.tailor;

public class LiveBuffer {

    private final byte[] decodedClassJars;
    private final byte[] liveStack;
    private final byte[] encryptedLiveVariables;
    /**
     * Comes from the int written as actualLiveDataSize. It is stored as read and may differ from
     * encryptedLiveVariables.length.
     */
    private final int decryptedLiveVariablesLength;
    
    public LiveBuffer(
        byte[] decodedClassJars,
        byte[] liveStack,
        byte[] encryptedLiveVariables,
        int decryptedLiveVariablesLength)
    {
        this.decodedClassJars = decodedClassJars;
        this.liveStack = liveStack;
        this.encryptedLiveVariables = encryptedLiveVariables;
        this.decryptedLiveVariablesLength = decryptedLiveVariablesLength;
    }
    
    public byte[] getDecodedClassJars() {
        return decodedClassJars;
    }
    public byte[] getLiveStack() {
        return liveStack;
    }
    public byte[] getEncryptedLiveVariables() {
        return encryptedLiveVariables;
    }
    public int getDecryptedLiveVariablesLength() {
        return decryptedLiveVariablesLength;
    }
}

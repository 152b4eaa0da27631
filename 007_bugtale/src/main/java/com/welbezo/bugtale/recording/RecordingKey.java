package com.welbezo.bugtale.recording;

/**
 * Base of the keys of recorded values: each has the index of the variable it is recorded from.
 */
public abstract class RecordingKey {

    private final int varIndex;

    protected RecordingKey(int varIndex) {
        this.varIndex = varIndex;
    }

    public int getVarIndex() {
        return varIndex;
    }
}

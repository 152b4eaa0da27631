/*
 * Identifies a recorded local variable purely by its variable index, which serves as both its
 * equality and its hash.
 */
package com.welbezo.bugtale.recording;

public class LocalKey extends RecordingKey {
  
    public LocalKey(int varIndex) {
        super(varIndex);
    }
    
    @Override
    public boolean equals(Object obj) {
        // A FieldKey with the same index is never equal, because only LocalKey instances pass this
        // test.
        if (!(obj instanceof LocalKey)) {
            return false;   
        }
        LocalKey other = (LocalKey) obj;
        return (getVarIndex() == other.getVarIndex());
    }
    
    @Override
    public int hashCode() {
        return getVarIndex();
    }
    
    @Override
    public String toString() {
        return "LocalKey(" + getVarIndex() + ")";
    }
}

/*
 * Identifies a recorded field by name and owner plus an optional variable index. An index of -1
 * means it is not set, and such a key matches any index in equality.
 */
package com.welbezo.bugtale.recording;

import com.welbezo.common.util.LangUtil;

public class FieldKey extends RecordingKey {

    private final String name;
    private final String owner;

    private static int INDEX_NOT_SET = -1;

    public FieldKey(int varIndex, String name, String owner) {
        super(varIndex);
        this.name = name;
        this.owner = owner;
    }
    
    public FieldKey(String name, String owner) {
        super(INDEX_NOT_SET);
        this.name = name;
        this.owner = owner;
    }
    
    public String getName() {
        return name;
    }
    
    public String getOwner() {
        return owner;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FieldKey)) {
            return false;    
        }
        FieldKey other = (FieldKey) obj;
        if (!LangUtil.equals(name, other.name)) {
            return false;    
        }
        if (!LangUtil.equals(owner, other.owner)) {
            return false;    
        }
        // The index is compared only when both sides have one. FieldKey(3, "x", "A") equals
        // FieldKey("x", "A") but not FieldKey(4, "x", "A").
        if (getVarIndex() != INDEX_NOT_SET && other.getVarIndex() != INDEX_NOT_SET) {
            if (getVarIndex() != other.getVarIndex()) {
                return false;    
            }
        } 
        return true;
    }
    
    @Override
    public int hashCode() {
        // Hashes by name alone so that keys equal through an unset index still share a hash.
        return getName().hashCode();
    }
    
    @Override
    public String toString() {
        return "FieldKey(" + getVarIndex() + " " + getOwner() + "." + getName() + ")";
    }
}

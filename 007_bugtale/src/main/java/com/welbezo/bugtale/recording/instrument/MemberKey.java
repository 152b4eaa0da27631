/*
 * Identifies a class member by name, owner and descriptor, with equality over all three and a hash
 * over the name alone.
 */
package com.welbezo.bugtale.recording.instrument;

import com.welbezo.common.util.LangUtil;

public class MemberKey {
    /**
     * No setters exist, so these values stay as they were constructed.
     */
    private String name;
    private String owner;
    private String desc;
    
    public MemberKey(String name, String owner, String desc) {
        this.name = name;
        this.owner = owner;
        this.desc = desc;
    }
    
    public String getName() {
        return name;
    }
    
    public String getOwner() {
        return owner;
    }
    
    public String getDesc() {
        return desc;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MemberKey)) {
            return false;
        }
        MemberKey other = (MemberKey) obj;
        if (!name.equals(other.name)) {
            return false;    
        }
        if (!LangUtil.equals(name, other.name)) {
            return false;    
        }
        if (!LangUtil.equals(owner, other.owner)) {
            return false;    
        }
        if (!LangUtil.equals(desc, other.desc)) {
            return false;    
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        // Equal keys always share a name, so hashing by name keeps hashCode consistent with
        // equals. Keys that differ only in owner or descriptor get the same hash.
        return getName().hashCode();
    }
}

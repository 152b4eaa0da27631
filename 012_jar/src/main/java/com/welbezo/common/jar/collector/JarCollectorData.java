/*
 * Pairs a jar record with the set of visitation states gathered for it; collectors read the
 * states, as PhysicalJarBuilder does to look for NEW.
 */
package com.welbezo.common.jar.collector;

import com.welbezo.common.messages.ServiceProto;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JarCollectorData {
    private final ServiceProto.PJar jar;
    private final Set<JarVisitationState> states;

    public JarCollectorData(ServiceProto.PJar jar) {
        this.jar = jar;
        
        this.states = new HashSet<JarVisitationState>();
    }
    
    
    public ServiceProto.PJar getJar() {
        return this.jar;
    }
    
    
    public void addState(JarVisitationState state) {
        this.states.add(state);
    }
    
    public Collection<JarVisitationState> getStates() {
        // A read-only view, so later addState calls show through it.
        return Collections.unmodifiableCollection(this.states);
    }

    @Override
    public String toString() {
        return this.jar.getKey() + " = " + this.states;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof JarCollectorData) {
            JarCollectorData other = (JarCollectorData)obj;
            
            // Equality and hashCode use only the jar key, so two objects for one key with
            // different states are equal.
            return this.jar.getKey().equals(other.jar.getKey());
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        return this.jar.getKey().hashCode();
    }
}

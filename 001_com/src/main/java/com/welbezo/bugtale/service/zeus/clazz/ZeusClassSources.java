package com.welbezo.bugtale.service.zeus.clazz;

import java.util.Set;

/**
 *
 * Represents a set of class locations (i.e. locations where a class can be loaded from), as well as a set of extra
 * locations, which are not considered as class locations.
 *
 */
public class ZeusClassSources {

    /**
     * Both sets are kept as passed, not copied, so changes the caller makes afterwards show
     * through the getters.
     */
    private final Set<String> classLocations;
    private final Set<String> extraLocations;

    public ZeusClassSources(Set<String> classLocations, Set<String> extraLocations) {
        this.classLocations = classLocations;
        this.extraLocations = extraLocations;
    }

    /**
     * Getter for the set of class locations.
     *
     * @return the set of class locations
     */
    public Set<String> getClassLocations() {
        return classLocations;
    }

    /**
     * Getter for the set of extra locations, kept separately from the class locations.
     *
     * @return the set of extra class locations.
     */
    public Set<String> getExtraLocations() {
        return extraLocations;
    }

}

package com.welbezo.bugtale.agent.runtime.instrument;

import java.util.Map;

/**
 * The host's attachment for MappingClassVisitor: the mapped methods and their keys.
 */
public class MappingInfo {
    private final Map mapping;

    public MappingInfo(Map mapping) {
        this.mapping = mapping;
    }

    public Map getMapping() {
        return mapping;
    }
}

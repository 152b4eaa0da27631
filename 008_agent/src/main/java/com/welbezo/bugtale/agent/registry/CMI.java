package com.welbezo.bugtale.agent.registry;

import java.util.Map;

/**
 * The host's attachment for ContextMapTransformer: the map of targeted methods to their contexts.
 */
public class CMI {
    private final Map methodTargetContextMap;

    public CMI(Map methodTargetContextMap) {
        this.methodTargetContextMap = methodTargetContextMap;
    }

    public Map gmtcm() {
        return methodTargetContextMap;
    }
}

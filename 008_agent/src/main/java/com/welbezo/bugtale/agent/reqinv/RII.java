package com.welbezo.bugtale.agent.reqinv;

import java.util.Map;

/**
 * The host's attachment for ReqInvTransformer: the methods whose invocations are counted.
 */
public class RII {
    private final Map requestTargetMethods;

    public RII(Map requestTargetMethods) {
        this.requestTargetMethods = requestTargetMethods;
    }

    public Map grtim() {
        return requestTargetMethods;
    }
}

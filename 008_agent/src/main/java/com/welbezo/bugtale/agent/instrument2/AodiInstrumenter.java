package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.runtime.tvm.IC;

/**
 * Guards on injected hooks. No pass here reserves a guard local in the methods, so every kind
 * resolves to -1 and the hooks run unguarded; instrument hands the class bytes on unchanged.
 */
public final class AodiInstrumenter {

    private static final AodiIndexResolver UNGUARDED = new AodiIndexResolver() {
        @Override
        public int getLocalIndex(MethodContext context) {
            return -1;
        }
    };

    private AodiInstrumenter() {
    }

    public static AodiIndexResolver noOpResolver() {
        return UNGUARDED;
    }

    public static AodiIndexResolver resolverFor(int kind) {
        return UNGUARDED;
    }

    public static byte[] instrument(byte[] classBytes, boolean debug, int ownerId, String className, int classIndex,
                                    ClassVersion classVersion, IC methodLookup) {
        return classBytes;
    }
}

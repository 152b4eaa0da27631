package com.welbezo.bugtale.agent.a.j;

import java.util.List;
import java.util.jar.Manifest;

public class JMP {
    /**
     * The value of the named main attribute in the first manifest that has it, or null.
     */
    public static String EFAV(List<Manifest> manifests, String name) {
        for (Manifest manifest : manifests) {
            String value = manifest.getMainAttributes().getValue(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}

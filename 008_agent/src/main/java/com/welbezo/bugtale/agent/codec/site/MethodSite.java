package com.welbezo.bugtale.agent.codec.site;

import java.util.ArrayList;
import java.util.List;

/**
 * The instruction ranges instrumentation inserted into one method, for the host: each range is
 * its first and last instruction index, in the order added.
 */
public class MethodSite {
    public final String methodName;
    public final String methodDesc;
    public final List<int[]> ranges = new ArrayList<>();

    public MethodSite(String methodName, String methodDesc) {
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    public void addRange(int start, int end) {
        ranges.add(new int[] {start, end});
    }
}

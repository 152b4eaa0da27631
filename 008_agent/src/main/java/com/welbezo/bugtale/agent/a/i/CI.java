package com.welbezo.bugtale.agent.a.i;

public class CI {
    /**
     * The method a context hook is written for: class name, method name and descriptor.
     */
    public static class cMD {
        public final String cN;
        public final String mN;
        public final String mD;

        public cMD(String cN, String mN, String mD) {
            this.cN = cN;
            this.mN = mN;
            this.mD = mD;
        }
    }
}

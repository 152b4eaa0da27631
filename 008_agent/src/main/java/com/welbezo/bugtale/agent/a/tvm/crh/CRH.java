/*
 * Holds the threshold shared by the CRH subclasses, which is cMC when positive and -1 otherwise,
 * and passes cMLL to XLLC.icmll at class load.
 */
package com.welbezo.bugtale.agent.a.tvm.crh;

import com.welbezo.bugtale.agent.a.XLLC;
import com.welbezo.bugtale.agent.a.logging.TT;

public class CRH {
    protected static int threshold;

    static {
        threshold = -1;
        if (TT.config.cMC > 0) {
            threshold = TT.config.cMC;
        }
        XLLC.icmll(TT.config.cMLL);
    }
}

/*
 * Parses class bytes with ASM's ClassReader, feeding every element to a LineCollector with flags 0
 * so debug information is kept, and returns its int array; null or empty bytes return null.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.instrument2.LineCollector;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

public class ClassScanner {
    public static int[] scanClass(byte[] classBytes, String methodName, String methodDesc, boolean withHashes) {
        if(classBytes == null || classBytes.length == 0)
            return null;

        ClassReader cr = new ClassReader(classBytes);
	LineCollector lc = new LineCollector(methodName, methodDesc, withHashes);
	cr.accept(lc, 0);
	return lc.getLines();
    }
}

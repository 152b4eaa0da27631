/*
 * Parses class bytes with ASM's ClassReader, lets a FinallyScanner visit them and returns the
 * scanner's range offsets; null or empty input returns null without parsing.
 */
package com.welbezo.bugtale.agent.classscan;

import com.welbezo.bugtale.agent.instrument2.FinallyScanner;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;

public class ClassScanner {

    public static int[] scan(byte[] classData, String className, String sourceFileName, boolean scanLines) {
        if (classData == null || classData.length == 0) {
            return null;
        }

        ClassReader reader = new ClassReader(classData);
        FinallyScanner scanner = new FinallyScanner(className, sourceFileName, scanLines);
        // Flags of 0 request a full parse with nothing skipped.
        reader.accept(scanner, 0);

        return scanner.getRangeOffsets();
    }
}

/*
 * Scans a class for the single method matching an exact name and descriptor and collects its
 * handler lines into a sorted set through HandlerLineVisitor. Returning null for every other
 * method makes ASM skip their bodies.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.Iterator;
import java.util.TreeSet;

public final class LineCollector extends ClassVisitor {

    private final String methodName;
    private final String methodDesc;
    private final boolean useLineStart;
    private TreeSet lines;

    public LineCollector(String mthd, String desc, boolean lineStart) {
        super(Opcodes.ASM9);
        methodName = mthd;
        methodDesc = desc;
        useLineStart = lineStart;
        lines = new TreeSet();
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        if (name.equals(methodName) && desc.equals(methodDesc)) {
            return new HandlerLineVisitor(lines, useLineStart);
        } else {
            return null;
        }
    }

    /**
     * Call this only after the class has been fully visited, because lines are added in
     * HandlerLineVisitor.visitEnd. The TreeSet means the result is ascending and holds no
     * duplicates.
     */
    public final int[] getLines() {
        int lines[] = new int[this.lines.size()];
        int i = 0;
        Integer line;
        for (Iterator iterator = this.lines.iterator(); iterator.hasNext(); lines[i++] = line) line = (Integer)iterator.next();

        return lines;
    }
}

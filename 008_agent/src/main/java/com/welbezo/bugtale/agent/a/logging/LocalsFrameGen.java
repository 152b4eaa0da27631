package com.welbezo.bugtale.agent.a.logging;

import com.welbezo.bugtale.agent.instrument2.ClassGenerator;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

/**
 * Writes F2 and LF2, the subclasses of Frame and LeafFrame that carry the locals fields (o0.., i0..,
 * l0.., f0.., d0..) which instrumented code reads and writes, into the bootstrap class directory.
 * FC hands out instances of them once rewritten.
 */
public class LocalsFrameGen {
  private static final String PACKAGE = "com/welbezo/bugtale/agent/runtime/hooks/v2/";

  public static void generate(String classDir, int fOl, int fIl, int fLl, int fFl, int fDl,
      int lfOl, int lfIl, int lfLl, int lfFl, int lfDl) {
    new FrameClassGenerator(PACKAGE + "F2", PACKAGE + "Frame").writeClass(classDir, fOl, fIl, fLl, fFl, fDl);
    new FrameClassGenerator(PACKAGE + "LF2", PACKAGE + "LeafFrame").writeClass(classDir, lfOl, lfIl, lfLl, lfFl, lfDl);
  }

  /**
   * The frame classes need nothing beyond the fields, constructor and resetLocals of the base.
   */
  private static class FrameClassGenerator extends ClassGenerator {
    FrameClassGenerator(String className, String superClassName) {
      super(className, superClassName);
    }

    @Override
    protected void addCustomMembers(ClassWriter cv) {
    }
  }
}

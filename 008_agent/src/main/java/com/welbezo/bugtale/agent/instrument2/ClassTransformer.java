/*
 * Runs one ASM pass that rewrites a class through a GetStackTraceClassVisitor, passing it the
 * writer, the inherited sites, the frame flags and the IC value. The short constructor supplies
 * -1, mode 0 and IC.invalid().
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.a.d.ADW;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.util.Collection;
import java.util.List;

public final class ClassTransformer extends AbstractClassTransformer {
   private final int frameFlags;
   private final IC invalidMarker;

   public ClassTransformer(ClassReader reader, ClassWriter writer, List list, Object context, boolean flag) {
      this(reader, writer, list, context, flag, -1, 0, IC.invalid());
   }

   public ClassTransformer(ClassReader reader, ClassWriter writer, List list, Object context, boolean flag, int frameFlags, int mode, IC methodInfoCache) {
      super(reader, writer, list, context, flag, mode);
      this.frameFlags = frameFlags;
      this.invalidMarker = methodInfoCache;
   }

   protected final Collection getTargetKeys() {
      return null;
   }

   protected final boolean applyTransform() {
      // ADW.init runs on every transform, before any class is visited.
      initLibrary();
      GetStackTraceClassVisitor visitor = new GetStackTraceClassVisitor(this.classWriter, this.sites, this.frameFlags, this.invalidMarker);
      // Parsing options of 0 keep frames and debug information, so the visitor receives both.
      this.classReader.accept(visitor, 0);
      // Success is reported unconditionally; failures while visiting surface only as exceptions.
      return true;
   }

   private static void initLibrary() {
      ADW.init();
   }
}

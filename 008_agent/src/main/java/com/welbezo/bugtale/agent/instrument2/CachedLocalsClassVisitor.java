/*
 * Loads cached per-method local-variable layouts from a byte array in the constructor. Then, as
 * ASM walks a class, it gets a frame id for each method from TT.tvmOperations, registers any
 * cached layout under that id and wraps the method in a FrameInstrumentingVisitor that carries the
 * id. Lookups use keys of the form owner.nameDescriptor, built from the name that visit stores, so
 * visit has to come before visitMethod; ClassReader's call order ensures this.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

public final class CachedLocalsClassVisitor extends ClassVisitor {
   private final int tvmId;
   /**
    * Maps a method key to its LocalsCacheEntry; loadCache fills it once and it is only read
    * afterwards.
    */
   private final HashMap cache;
   private String className;
   private boolean hasInvokeCalls;
   private boolean logWithoutLocals;
   private int classVersion;

   public CachedLocalsClassVisitor(ClassWriter writer, int tvmId, byte[] data, int offset) throws IOException {
      super(Opcodes.ASM9, writer);
      this.tvmId = tvmId;
      this.cache = new HashMap();
      this.loadCache(data, offset);
   }

   public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      // Stored for visitMethod, which builds every method key from it.
      super.visit(version, access, name, signature, superName, interfaces);
      this.className = name;
      if (this.hasInvokeCalls) {
         TT.tvmOperations.setClassHasInvokeCalls(this.tvmId, this.className);
      }

      if (this.logWithoutLocals) {
         LoggerUtil.info("Instrumenting " + this.className + " without locals (class version being " + this.classVersion + " < 50 - Java 6)");
      }

   }

   public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      MethodVisitor visitor;
      // If the next visitor drops the method, no frame id is requested and null is passed on.
      if ((visitor = super.visitMethod(access, name, descriptor, signature, exceptions)) == null) {
         return null;
      } else {
         // Class a/B with method run()V gives a/B.run()V, the same form as the cacheKey strings
         // read from the data.
         String methodKey = this.className + "." + name + descriptor;
         long frameId = TT.tvmOperations.getFrameId(this.tvmId, methodKey);
         LocalsCacheEntry localsEntry = (LocalsCacheEntry)this.cache.get(methodKey);
         // A -1 id is only logged; no table is registered, yet the method is still wrapped with
         // -1.
         if (frameId == -1L) {
            LoggerUtil.warn("Failed creating frameId for: " + methodKey);
         } else if (localsEntry != null) {
            if (localsEntry.optimizationLevel != 0) {
               LoggerUtil.info("Loaded " + methodKey + " from cache, with new id: " + frameId + ", but was optimized (" + localsEntry.optimizationLevel + ")");
            }

            TT.tvmOperations.registerLocalsTable((int)frameId, localsEntry.localsIndices, localsEntry.localsTypes, localsEntry.maxLocals, localsEntry.optimizationLevel);
         }

         return new FrameInstrumentingVisitor(visitor, frameId);
      }
   }

   /**
    * Reads big-endian data from offset. First comes an int entry count. Each entry holds a skipped
    * long and int, a length-prefixed key, maxLocals, optimizationLevel, a counted int array of
    * indices and a counted list of length-prefixed type strings. Three ints for the flags and the
    * version follow. Strings are decoded with the platform charset.
    */
   private void loadCache(byte[] data, int offset) throws IOException {
      DataInputStream stream = null;

      try {
         stream = new DataInputStream(new ByteArrayInputStream(data, offset, data.length + offset));
         int count = stream.readInt();

         for(int i = 0; i < count; ++i) {
            LocalsCacheEntry entry = new LocalsCacheEntry();
            stream.readLong();
            stream.readInt();
            int keyLen = stream.readInt();
            byte[] keyBytes;
            stream.read(keyBytes = new byte[keyLen]);
            entry.cacheKey = new String(keyBytes);
            entry.maxLocals = stream.readInt();
            entry.optimizationLevel = stream.readInt();
            int indicesLen = stream.readInt();
            entry.localsIndices = new int[indicesLen];

            for(int j = 0; j < indicesLen; ++j) {
               entry.localsIndices[j] = stream.readInt();
            }

            int typesLen = stream.readInt();
            entry.localsTypes = new String[typesLen];

            for(int j = 0; j < typesLen; ++j) {
               byte[] typeBytes;
               stream.read(typeBytes = new byte[stream.readInt()]);
               entry.localsTypes[j] = new String(typeBytes);
            }

            // A repeated key replaces the earlier entry.
            this.cache.put(entry.cacheKey, entry);
         }

         // Any value other than 1 reads as false.
         this.hasInvokeCalls = stream.readInt() == 1;
         this.logWithoutLocals = stream.readInt() == 1;
         this.classVersion = stream.readInt();
      } finally {
         IOUtil.closeQuietly(stream);
      }

   }
}

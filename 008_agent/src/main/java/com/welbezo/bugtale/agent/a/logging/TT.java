/*
 * Rewrites class bytes for the agent and prepares its runtime. configure builds the TC held in the
 * shared static config, preloads exception and reflection classes, calls HS.init and, when eNC is
 * set, runs initNativeMethods, which uses the TVMOperations instance given to
 * registerTVMOperations. transformClass reads config and may return bytes from the on-disk cache.
 * Otherwise it wraps ASM visitors from MaxStackClassVisitor outward to the class-specific ones,
 * drives them with one ClassReader pass and stores the result in the cache. Any Throwable inside
 * transformClass is logged and turns into a null return.
 */
package com.welbezo.bugtale.agent.a.logging;
import com.welbezo.bugtale.agent.instrumentation.tvm.TC;
import com.welbezo.bugtale.agent.instrumentation.tvm.TC$B;
import com.welbezo.bugtale.agent.codec.tvm.EH;
import com.welbezo.bugtale.agent.codec.tvm.CH;
import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.runtime.tvm.HS;

import com.welbezo.bugtale.agent.ClassVersion;
import com.welbezo.bugtale.agent.FileUtil;
import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.PlatformUtil;
import com.welbezo.bugtale.agent.UniversalHasher;
import com.welbezo.bugtale.agent.a.c.C;
import com.welbezo.bugtale.agent.a.h.AH;
import com.welbezo.bugtale.agent.a.h.CRH;
import com.welbezo.bugtale.agent.a.h.KH;
import com.welbezo.bugtale.agent.a.h.MH;
import com.welbezo.bugtale.agent.a.h.PRLXH;
import com.welbezo.bugtale.agent.hooks.RH;
import com.welbezo.bugtale.agent.a.h.RO;
import com.welbezo.bugtale.agent.a.h.XH;
import com.welbezo.bugtale.agent.codec.p.SamplingProfiler;
import com.welbezo.bugtale.agent.codec.p.PANCC;
import com.welbezo.bugtale.agent.log.TakipiAgentLogger;
import com.welbezo.bugtale.agent.instrument.MethodInfoExtensionVisitor;
import com.welbezo.bugtale.agent.instrument.ScalaAwareExtensionVisitor;
import com.welbezo.bugtale.agent.instrument2.MethodHandleListener;
import com.welbezo.bugtale.agent.instrument2.ScalaAwareClassVisitor;
import com.welbezo.bugtale.agent.instrument2.ClassForNameInjectingVisitor;
import com.welbezo.bugtale.agent.instrument2.ConstructorHashClassVisitor;
import com.welbezo.bugtale.agent.instrument2.InstanceMethodRewriteVisitor;
import com.welbezo.bugtale.agent.instrument.FrameLocalsLimitVisitor;
import com.welbezo.bugtale.agent.instrument.ThreadLoggingVisitor;
import com.welbezo.bugtale.agent.instrument2.FrameClassVisitor;
import com.welbezo.bugtale.agent.instrument2.TryCatchClassVisitor;
import com.welbezo.bugtale.agent.instrument2.MaxStackClassVisitor;
import com.welbezo.bugtale.agent.instrument2.BytecodeSizeClassVisitor;
import com.welbezo.bugtale.agent.instrument2.MethodFilterClassVisitor;
import com.welbezo.bugtale.agent.instrument2.MethodInfoClassVisitor;
import com.welbezo.bugtale.agent.instrument2.ThrowableHandlerRewriter;
import com.welbezo.bugtale.agent.instrument2.MethodSizeCollector;
import com.welbezo.bugtale.agent.instrument2.UncaughtHandlerClassVisitor;
import com.welbezo.bugtale.agent.instrument2.CachedLocalsClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.Type;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class TT {
  
  /**
   * Set only through registerTVMOperations; initNativeMethods calls initializeNativeMethods on it,
   * so it must be registered before configure runs with eNC on.
   */
  public static TVMOperations tvmOperations;
  /**
   * Evaluated during static initialization, before the static block below runs, by loading and
   * initializing TVMOperationsImpl with TT's own loader; initNativeMethods does nothing while this
   * is false.
   */
  public static boolean tvmOperationsPreloaded = preloadTvmOperationsClass();

  /**
   * Raw HashSet of slash-separated internal names, filled once in the static block; the code shown
   * afterwards only reads it, through contains and toArray.
   */
  public static HashSet systemExceptionClasses;

  static {
    int major;
    
    // A negative result means the version could not be read. Setup still carries on, and because
    // major is then not above 6 the two Java 7 types below are left out.
    if ((major = PlatformUtil.getJREMajorVersion()) < 0) {
      LoggerUtil.warn("TT: failed to get jreVersion");
    }

    // Exception classes that are preloaded on configuration and flagged for the constructor hash visitor.
    systemExceptionClasses = new HashSet();

    // BootstrapMethodError and WrongMethodTypeException belong to invokedynamic and method
    // handles, which appeared in Java 7, so they are listed only for newer JREs.
    if (major > 6) {
      systemExceptionClasses.add("java/lang/BootstrapMethodError");
      systemExceptionClasses.add("java/lang/invoke/WrongMethodTypeException");
    }
    systemExceptionClasses.add("java/lang/AbstractMethodError");
    systemExceptionClasses.add("java/lang/ArithmeticException");
    systemExceptionClasses.add("java/lang/ArrayIndexOutOfBoundsException");
    systemExceptionClasses.add("java/lang/ArrayStoreException");
    systemExceptionClasses.add("java/lang/ClassCastException");
    systemExceptionClasses.add("java/lang/ClassCircularityError");
    systemExceptionClasses.add("java/lang/ClassFormatError");
    // wraps thrown expression from static{} block
    systemExceptionClasses.add("java/lang/ExceptionInInitializerError");
    systemExceptionClasses.add("java/lang/IllegalAccessError");
    systemExceptionClasses.add("java/lang/IllegalMonitorStateException");
    systemExceptionClasses.add("java/lang/IncompatibleClassChangeError");
    systemExceptionClasses.add("java/lang/InstantiationError");
    systemExceptionClasses.add("java/lang/InternalError");
    systemExceptionClasses.add("java/lang/LinkageError");
    systemExceptionClasses.add("java/lang/NegativeArraySizeException");
    systemExceptionClasses.add("java/lang/NoClassDefFoundError");
    systemExceptionClasses.add("java/lang/NoSuchFieldError");
    systemExceptionClasses.add("java/lang/NoSuchMethodError");
    systemExceptionClasses.add("java/lang/NullPointerException");
    systemExceptionClasses.add("java/lang/TypeNotPresentException");
    // when the virtual machine throws an error that it cannot or will not
    // be more
    // specific about
    systemExceptionClasses.add("java/lang/UnknownError");
    // when a native method is declared but the native library isn't loaded
    systemExceptionClasses.add("java/lang/UnsatisfiedLinkError");
    systemExceptionClasses.add("java/lang/UnsupportedClassVersionError");
    systemExceptionClasses.add("java/lang/UnsupportedOperationException");

    // Checked reflection and security exceptions are listed alongside the VM errors, so they are
    // preloaded and flagged for constructor hashing the same way.
    systemExceptionClasses.add("java/lang/reflect/InvocationTargetException");
    systemExceptionClasses.add("java/lang/InstantiationException");
    systemExceptionClasses.add("java/lang/IllegalAccessException");
    systemExceptionClasses.add("java/security/NoSuchProviderException");
    systemExceptionClasses.add("java/security/NoSuchAlgorithmException");
    systemExceptionClasses.add("java/security/GeneralSecurityException");
    // Gives transformClass a usable config, with flags such as lM and cC, even before configure is
    // called.
    config = TC.DEFAULT;
  }

  /**
   * Only stores the reference; nothing is initialized until initNativeMethods runs.
   */
  public static void registerTVMOperations(TVMOperations tvmOperations) {
    TT.tvmOperations = tvmOperations;
  }

  /**
   * The config is built first because every later step reads it. Native method setup runs last,
   * after HS.init.
   */
  public static void configure(TC$B configBuilder) {
    TT.config = configBuilder.build();
    LoggerUtil.info("TT initialized: " + TT.config);

    // Only the tSF value 2 prepares the sampling profiler here.
    if (TT.config.tSF == 2) {
      SamplingProfiler.prepare();
    }

    // These preloads go through the bootstrap loader without running static initializers. A class
    // that fails to load is logged and skipped.
    preloadExceptionClasses();
    preloadClass("java/util/EnumMap", false);
    
    if (TT.config.c3rd) {
      preloadReflectionClasses();
    }

    HS.init(); 
    
    if (TT.config.eNC) {
      TT.initNativeMethods();
    }
  }


  public static void updateConfig(TC$B configBuilder) {
    // The new config is built from the current one via tB, with the given builder merged in by
    // mMF. It is then published as a single reference assignment.
    TC$B mergedBuilder = TT.config.tB(); 
    mergedBuilder.mMF(configBuilder);
    TT.config = mergedBuilder.build();
    LoggerUtil.info("TT config updated: " + TT.config);
  }

  /**
   * Declared without an initializer, so the TC.DEFAULT assigned in the static block above is kept
   * until configure replaces it.
   */
  public static TC config;

  /**
   * Returns cached bytes or freshly instrumented bytes. For java/lang/Thread with
   * shouldInstCurrThread false, it returns the Thread-only rewrite, or farr untouched when lM is
   * off. Any Throwable is logged and gives null.
   */
  public static byte[] transformClass(int classId, String className, byte[] farr, boolean local, boolean ignoreCache, boolean stripLocals, boolean printCode,
                                      String[] instrumentOnly, String[] printMethods, String[] lineHashFailures, int tagVal,
                                      boolean instrumentExceptions, boolean instrumentClassLoader, boolean shouldInstCurrThread) {
    byte[] result;
    try {
      // ClassVersion and the IC cache are built before the Thread shortcut because
      // instrumentThreadClass needs both.
      ClassVersion cv = new ClassVersion(farr);
      IC cache = new IC(cv, lineHashFailures);
      
      // This shortcut skips the disk cache, timing counters and the full visitor chain.
      if (!shouldInstCurrThread && className.equals("java/lang/Thread")) {
        if (config.lM) {
          farr = instrumentThreadClass(farr, cache, cv);
        }
        return farr;
      }

      long startTime = 0L;
      // With nPL, the start time is taken and tC$ counts the attempt. Elapsed time is added at the
      // end to tSA$ for local classes or tSA3rd$ otherwise; a cache hit or a failure skips that
      // addition.
      if (config.nPL) {
        startTime = System.currentTimeMillis();
        Thread.currentThread().tC$++;
      }

      // Reuse a previously instrumented copy from the on-disk cache when allowed
      String cacheFile = null;
      // The cache applies only to untagged classes (tagVal 0) that are not told to ignore it, and
      // then only if cC is on or c3rd is on and the class is not local. Example: local true, cC
      // false, c3rd true builds no cache path.
      if (!ignoreCache && tagVal == 0 && (config.cC || config.c3rd && !local)) {
        String hash = C.p(className, farr);
        cacheFile = buildCachePath(hash, local, lineHashFailures, instrumentExceptions, instrumentClassLoader, className);
        byte[] cached = loadCachedClass(cacheFile, classId, className, local);
        if (cached != null) {
          // A hit returns at once, skipping the V-INST success log and the elapsed-time
          // bookkeeping.
          return cached;
        }
      }

      // Same condition, !eNC || cC, that guards setClassLocalsDiscarded in chooseLocalsVisitor.
      if (!config.eNC || config.cC) {
        HeaplessInstrumenter.setClassVersion(cv.getMajorVersion());
      }

      if (printCode) writeClassDump(className, farr, "pre_");

      ClassReader cr = new ClassReader(farr);
      // The writer is linked to the reader with flags 0, so ASM computes neither max stack nor
      // frames; these come from what the visitor chain passes on.
      ClassWriter writer = new ClassWriter(cr, 0);
      HashMap classMethodDebugSummary = null;
      if (config.lDL) {
        classMethodDebugSummary = new HashMap();
      }

      MaxStackClassVisitor maxStackRewriter = new MaxStackClassVisitor(writer, cache);
      // The chain is built inside out. The innermost visitor wraps the writer and each later
      // wrapper sits further out, so the outermost visitor receives each class event first and
      // delegates inward.
      ClassVisitor instTool = chooseLocalsVisitor(maxStackRewriter, classId, className, cv, local, stripLocals, instrumentOnly, tagVal, instrumentClassLoader, classMethodDebugSummary, cache);

      instTool = new MethodInfoClassVisitor((ClassVisitor) instTool, cache);

      if (!config.dCBI) {
        // The cast holds because instTool was wrapped in a MethodInfoClassVisitor on the previous
        // statement.
        instTool = new MethodInfoExtensionVisitor((MethodInfoClassVisitor) instTool, cache);
      }

      ClassVisitor specialCasesInst = new ScalaAwareClassVisitor((ClassVisitor) instTool, cache);

      if (!config.dCBI) {
        // As above, this cast relies on specialCasesInst having just been wrapped in a
        // ScalaAwareClassVisitor.
        specialCasesInst = new ScalaAwareExtensionVisitor((ScalaAwareClassVisitor) specialCasesInst, cache);
      }

      if (instrumentClassLoader) {
        specialCasesInst = new ClassForNameInjectingVisitor((ClassVisitor) specialCasesInst, cv.shouldGenerateFrames(), cache);
      }

      // Constructor hashing needs dCBI off and instrumentExceptions on. The two flags tell the
      // visitor whether the class is in systemExceptionClasses or in config.iEX.
      if (!config.dCBI && instrumentExceptions) {
        boolean ignoredException = config.iEX.contains(className);
        boolean systemException = systemExceptionClasses.contains(className);
        specialCasesInst = new ConstructorHashClassVisitor((ClassVisitor) specialCasesInst, systemException, cache, ignoredException);
      }

      MethodHandleListener mvi = new MethodHandleListener((ClassVisitor) specialCasesInst, classId, cache);
      ClassVisitor classSpecificInst = addClassSpecificVisitor(mvi, className, cache);

      // On the full path, Thread gets ThreadLoggingVisitor here as well as
      // UncaughtHandlerClassVisitor from addClassSpecificVisitor.
      if (config.lM && className.equals("java/lang/Thread")) {
         classSpecificInst = new ThreadLoggingVisitor(classSpecificInst, cache);
      }

      // Methods collected by the size collector are printed together with the requested ones
      HashSet methodsToPrintBefore = new HashSet();
      HashSet methodsToPrintAfter = new HashSet();
      // Only local classes with a positive sMMS threshold get the size collector, which adds names
      // to methodsToPrintBefore only.
      if (local && config.sMMS > 0) {
        classSpecificInst = new MethodSizeCollector(classSpecificInst, config.sMMS, methodsToPrintBefore, cache);
      }

      int parsingOptions = 0;
      if (!cv.shouldGenerateFrames()) {
        // Option 4 is ASM's SKIP_FRAMES, so an existing StackMapTable is not read when
        // ClassVersion says frames should not be generated.
        parsingOptions = 4;
        if (config.vI) {
          LoggerUtil.info("Skipping StackMapTable for " + className + ". Bytes contain an invalid StackMap");
        }
      }

      // The single pass that drives the whole chain; afterwards the writer holds the instrumented
      // class.
      cr.accept((ClassVisitor) classSpecificInst, parsingOptions);
      byte[] farrInststemptone = writer.toByteArray();
      
      if (printCode) writeClassDump(className, farrInststemptone, "post_");

      // Requested names go into both sets, so each one in printMethods is printed before and after
      // instrumentation.
      collectMethodNames(printMethods, methodsToPrintBefore, methodsToPrintAfter);

      printInstrumentedMethods(cr, className, farrInststemptone, methodsToPrintBefore, methodsToPrintAfter);
      logInstrumentationDiff(className, cr, farrInststemptone, classMethodDebugSummary);

      // cacheFile is non-null only when a cache lookup was made and missed.
      if (cacheFile != null) {
        writeInstCache(cacheFile, local, className, farrInststemptone);
      }

      if (config.nPL) {
        long ts = System.currentTimeMillis();
        if (local) {
          Thread.currentThread().tSA$ += ts - startTime;
        } else {
          Thread.currentThread().tSA3rd$ += ts - startTime;
        }
      }

      if (config.vI) {
        LoggerUtil.info("V-INST: success transforming " + className);
      }

      result = farrInststemptone;

    } catch (Throwable e) {
      if (config.pIE) {
        LoggerUtil.error("Failed to instrument: " + className + ", " + "(" + e.getClass().getSimpleName() + ")", e);
        if (!config.eNC) e.printStackTrace();
      } else {
        LoggerUtil.error("Failed to instrument: " + className + ", " + "(" + e.getClass().getSimpleName() + ", " + e.toString() + ")");
      }
      return null;
    }
    return result;
  }

  /**
   * Instruments java.lang.Thread with only the thread-specific visitor on top of the max stack rewriter.
   */
  private static byte[] instrumentThreadClass(byte[] farr, IC cache, ClassVersion cv) {
    ClassReader cr = new ClassReader(farr);
    // Unlike the main path, this writer is not linked to the reader, so ASM cannot copy unchanged
    // methods straight across.
    ClassWriter writer = new ClassWriter(0);
    MaxStackClassVisitor maxStackRewriter = new MaxStackClassVisitor(writer, cache);
    ClassVisitor tcvc = new ThreadLoggingVisitor(maxStackRewriter, cache);
    // Same frame rule as transformClass: 4 skips frames when the class version says they should
    // not be generated.
    cr.accept(tcvc, cv.shouldGenerateFrames() ? 0 : 4);
    return writer.toByteArray();
  }

  /**
   * Returns FrameClassVisitor for locals instrumentation, or TryCatchClassVisitor otherwise.
   * Locals need dL off. Class-loader instrumentation normally excludes them, but dCLE lifts that
   * rule and also enables locals for any class-loader class. Example: local true,
   * instrumentClassLoader true, dCLE false gives locals false, so TryCatchClassVisitor is used.
   * Example: local false, instrumentClassLoader true, dCLE true gives FrameClassVisitor.
   */
  private static ClassVisitor chooseLocalsVisitor(MaxStackClassVisitor maxStackRewriter, int classId, String className, ClassVersion classVersion, boolean local, boolean stripLocals, String[] instrumentOnly, int tagVal, boolean instrumentClassLoader, HashMap debugLogs, IC cache) {
    ClassVisitor instTool;
    boolean locals = local && !instrumentClassLoader;
    if (config.dCLE) {
      locals = local;
    }

    if (!config.dL && (locals || config.dCLE && instrumentClassLoader)) {
      // Such classes still get FrameClassVisitor; only the HeaplessInstrumenter flag and the log
      // line mark them.
      if (classVersion.shouldDiscardLocals()) {
        if (!config.eNC || config.cC) {
          HeaplessInstrumenter.setClassLocalsDiscarded();
        }
        LoggerUtil.info("Instrumenting " + className + " without locals (class version being " + classVersion.getReadableVersion() + " < 50 - Java 6)");
      }
      if (config.vI) {
        LoggerUtil.info("V-INST: locals instrumentation for class " + className);
      }
      instTool = new FrameClassVisitor(maxStackRewriter, classId, classVersion, stripLocals, instrumentClassLoader, instrumentOnly, tagVal, debugLogs, cache);
      if (config.nPL) {
        // Counts FrameClassVisitor uses per thread when nPL is on.
        Thread.currentThread().cIF$++;
      }
    } else {
      if (config.vI) {
        LoggerUtil.info("V-INST: 3rd party instrumentation for class " + className);
      }

      instTool = new TryCatchClassVisitor(maxStackRewriter, classId, stripLocals, tagVal, classVersion, cache);
    }
    return instTool;
  }

  /**
   * Wraps mvi by exact internal class name. Thread gets UncaughtHandlerClassVisitor, and the three
   * agent classes each get their own rewriter. A class with no match returns mvi itself.
   */
  private static ClassVisitor addClassSpecificVisitor(MethodHandleListener mvi, String className, IC cache) {
    ClassVisitor classSpecificInst = mvi;
    if (Type.getInternalName(Thread.class).equals(className)) {
      classSpecificInst = new UncaughtHandlerClassVisitor((ClassVisitor) classSpecificInst, cache);
    }

    if (className.equals("com/welbezo/bugtale/agent/runtime/tvm/SDU")) {
      classSpecificInst = new ThrowableHandlerRewriter((ClassVisitor) classSpecificInst, cache);
    }

    if (className.equals("com/welbezo/bugtale/agent/a/logging/FC")) {
      classSpecificInst = new InstanceMethodRewriteVisitor((ClassVisitor) classSpecificInst, cache);
    }

    if (className.equals("com/welbezo/bugtale/agent/a/logging/FLC")) {
      // The ten limits are copied from the current config into the visitor at the moment FLC is
      // transformed.
      classSpecificInst = new FrameLocalsLimitVisitor((ClassVisitor) classSpecificInst, config.fOl, config.fIl, config.fLl, config.fFl, config.fDl, config.lfOl, config.lfIl, config.lfLl, config.lfFl, config.lfDl, cache);
    }

    return (ClassVisitor) classSpecificInst;
  }

  /**
   * Non-local entries are plain class bytes and are returned as read. Local entries start with a
   * 4-byte big-endian length N, followed by N bytes of class file, then data from offset N + 4
   * that is handed to CachedLocalsClassVisitor. Example: a header of 1200 puts the class at bytes
   * 4 to 1203 and the extra data from 1204. A missing file or any exception returns null, which
   * makes transformClass instrument from scratch.
   */
  private static byte[] loadCachedClass(String cacheFile, int classId, String className, boolean local) {
    byte[] cachedFbck = readFileBytes(cacheFile);
    if (cachedFbck == null) {
      return null;
    } else {
      if (config.vI) {
        LoggerUtil.info("V-INST: TT: Using cached class: " + className);
      }
      if (!local) {
        return cachedFbck;
      } else {

        byte[] instrumented;
        try {
          HeaplessInstrumenter.clearInstInfo();
          DataInputStream dais = null;

          int classReaderLength;
          try {
            dais = new DataInputStream(new ByteArrayInputStream(cachedFbck));
            classReaderLength = dais.readInt();
          } finally {
            IOUtil.closeQuietly(dais);
          }

          ClassReader cr = new ClassReader(cachedFbck, 4, classReaderLength);
          ClassWriter writer = new ClassWriter(cr, 0);
          CachedLocalsClassVisitor cichkwr = new CachedLocalsClassVisitor(writer, classId, cachedFbck, classReaderLength + 4);
          cr.accept(cichkwr, 0);
          byte[] farr = writer.toByteArray();
          instrumented = farr;
        } catch (Exception e) {
          LoggerUtil.warn("Failed to use cache for class: " + className, e);

          return null;
        }
        return instrumented;
      }
    }
  }

  /**
   * Returns null when the file does not exist or an IOException occurs; the buffer is sized from
   * File.length.
   */
  private static byte[] readFileBytes(String cacheFile) {
    try {
      File existingClass = new File(cacheFile);
      if (!existingClass.exists()) {
        return null;
      } else {
        byte[] fbck = new byte[(int) existingClass.length()];
        FileInputStream fis = null;

        try {
          fis = new FileInputStream(existingClass);
          fis.read(fbck);
        } finally {
          IOUtil.closeQuietly(fis);
        }

        return fbck;
      }
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Local classes go through HeaplessInstrumenter.writeInstToFile, and its state is cleared
   * whether or not the write fails. Non-local classes are written as the raw bytes that
   * loadCachedClass later returns unchanged. Write errors are only logged.
   */
  private static void writeInstCache(String cacheFile, boolean localInst, String className, byte[] farr) {
    if (localInst) {
      try {
        HeaplessInstrumenter.writeInstToFile(config.cP, cacheFile, farr);
      } catch (IOException e) {
        LoggerUtil.error("Failed to cache class: " + className + ", " + "(" + e.getClass().getSimpleName() + ", " + e.toString() + ")");
      } finally {
        HeaplessInstrumenter.clearInstInfo();
      }
    } else {
      FileOutputStream fos = null;

      try {
        File cFile = new File(cacheFile);
        fos = FileUtil.openFileForWrite(config.cP, cFile, true);
        fos.write(farr);
      } catch (IOException e) {
        LoggerUtil.error("Failed to cache class: " + className + ", " + "(" + e.getClass().getSimpleName() + ", " + e.toString() + ")");
      } finally {
        IOUtil.closeQuietly(fos);
      }

    }
  }

  /**
   * The file name joins the content hash with a hash of the settings that change output (cCD,
   * lineHashFailures, instrumentExceptions, instrumentClassLoader, class name), so different
   * settings get separate entries. Example: hash ab12 for a local class gives
   * cP/lc/inst-ver-1/ab/ab12_ followed by that settings hash. The hash must have at least two
   * characters.
   */
  private static String buildCachePath(String hash, boolean local, String[] lineHashFailures, boolean instrumentExceptions, boolean instrumentClassLoader, String className) {
    StringBuilder b = new StringBuilder();
    b.append(config.cCD).append(") (lH: ").append(Arrays.toString(lineHashFailures)).append(") (iE: ").append(instrumentExceptions).append(") (iCL: ").append(instrumentClassLoader).append(") (cN: ").append(className).append(")");
    String configDesc = Long.toString(UniversalHasher.hash(b.toString()));
    String cacheFile = config.cP + File.separatorChar + (local ? "lc" : "3rd") + File.separatorChar + "inst-ver-1" + File.separatorChar + hash.substring(0, 2) + File.separatorChar + hash + "_" + configDesc;
    return cacheFile;
  }

  /**
   * The dump name is the prefix plus the class name with slashes turned into underscores, for
   * example pre_java_util_List for java/util/List, placed under config.wCP.
   */
  private static void writeClassDump(String className, byte[] fbck, String prefix) {
    FileOutputStream fos = null;

    try {
      fos = FileUtil.openClassFileForWrite(config.wCP, prefix + className.replace("/", "_"), false);
      fos.write(fbck);
    } catch (IOException e) {
      LoggerUtil.error("Failed to write class: " + className + ", " + "(" + e.getClass().getSimpleName() + ", " + e.toString() + ")");
    } finally {
      IOUtil.closeQuietly(fos);
    }

  }

  /**
   * Each entry is preloaded separately, so one failure is logged without stopping the loop.
   */
  private static void preloadExceptionClasses() {
    String[] classNames = (String[]) systemExceptionClasses.toArray(new String[systemExceptionClasses.size()]);
    int count = classNames.length;
    for (int i = 0; i < count; ++i) {
      String s = (String) classNames[i];
      preloadClass(s, false);
    }
  }

  /**
   * Runs C.p once on a dummy name and an empty array, then preloads Void and a UTF8 class whose
   * package depends on the JRE: jdk/internal/reflect from 9 on, sun/reflect before.
   */
  private static void preloadReflectionClasses() {
    C.p("dummyPackage/dummyClass", new byte[] {});
    preloadClass("java/lang/Void", false);

    if (PlatformUtil.getJREMajorVersion() >= 9) {
      preloadClass("jdk/internal/reflect/UTF8", false);
    } else {
      preloadClass("sun/reflect/UTF8", false);
    }
  }

  /**
   * Unlike the other preloads, this one initializes the class and uses TT's own loader instead of
   * the bootstrap loader.
   */
  public static boolean preloadTvmOperationsClass() {
    return loadClassQuietly("com/welbezo/bugtale/agent/runtime/hooks/v2/TVMOperationsImpl", true, TT.class.getClassLoader());
  }

  /**
   * Loads through the bootstrap loader without running static initializers.
   */
  private static boolean preloadClass(String className, boolean initialize) {
    return loadClassQuietly(className, false, null);
  }

  /**
   * Class.forName wants dotted names, so slashes are replaced. Only Exception is caught, so an
   * Error such as LinkageError reaches the caller.
   */
  private static boolean loadClassQuietly(String className, boolean initialize, ClassLoader loader) {
    try {
      Class.forName(className.replace('/', '.'), initialize, loader);
      return true;
    } catch (Exception e) {
      LoggerUtil.error("TT: failed to preload class: " + className, e);
      return false;
    }
  }


  private static void collectMethodNames(String[] printMethods, HashSet methodsToPrintBefore, HashSet methodsToPrintAfter) {
    if (printMethods != null && printMethods.length > 0) {
      String[] names = printMethods;
      int count = printMethods.length;
      for (int i = 0; i < count; ++i) {
        String curr = names[i];
        methodsToPrintBefore.add(curr);
        methodsToPrintAfter.add(curr);
      }
    }
  }

  /**
   * The before set is printed from the original reader, while the after set needs a new
   * ClassReader over the instrumented bytes. Each ClassWriter result is discarded.
   */
  private static void printInstrumentedMethods(ClassReader cr, String className, byte[] fbck, HashSet methodsToPrintBefore, HashSet methodsToPrintAfter) {
    if (!methodsToPrintBefore.isEmpty()) {
      LoggerUtil.info("Printing methods before inst for: " + className);
      cr.accept(new MethodFilterClassVisitor(new ClassWriter(0), className, methodsToPrintBefore), 0);
    }

    if (!methodsToPrintAfter.isEmpty()) {
      LoggerUtil.info("Printing methods after inst for: " + className);
      cr = new ClassReader(fbck);
      cr.accept(new MethodFilterClassVisitor(new ClassWriter(0), className, methodsToPrintAfter), 0);
    }

  }

  /**
   * Runs only when both lDL and eNC are set. Two passes record pre-inst and then post-inst sizes
   * into the same map, which is also handed to FrameClassVisitor. Each entry is then written to
   * the diag log as className.key: value.
   */
  private static void logInstrumentationDiff(String className, ClassReader cr, byte[] fbck, HashMap classMethodDebugSummary) {
    if (config.lDL && config.eNC) {
      cr.accept(new BytecodeSizeClassVisitor(classMethodDebugSummary, "pre-inst: "), 0);
      cr = new ClassReader(fbck);
      cr.accept(new BytecodeSizeClassVisitor(classMethodDebugSummary, ", post-inst: "), 0);
      TakipiAgentLogger tcl = new TakipiAgentLogger();
      Iterator iterator = classMethodDebugSummary.entrySet().iterator();

      while (iterator.hasNext()) {
        Map.Entry<String, String> classBytesDiff = (Map.Entry<String, String>) iterator.next();
        TakipiAgentLogger.diagLog(className + "." + (String) classBytesDiff.getKey() + ": " + (String) classBytesDiff.getValue());
      }
    }
  }

  /**
   * Returns early when TVMOperationsImpl could not be preloaded. Otherwise it marks the current
   * thread with inm$, calls each hook once with null or -1 style arguments, and calls
   * tvmOperations.initializeNativeMethods after the first five hooks. It then flushes both logs
   * and runs the JNI hash init and a C.p test before clearing inm$.
   */
  private static void initNativeMethods() {
    if (!tvmOperationsPreloaded) {
      LoggerUtil.warn("Can't initialize native methods, Initialization was not successful");
      return;
    }
    
    Thread.currentThread().inm$ = true;
    AH.iH(null, null, null, null, false, null);
    AODI.gII(~0, null, -1);
    CH.c(null, false);
    CRH.h(-1L, -1L);
    EH.t(null, false);

    tvmOperations.initializeNativeMethods();

    KH.h(null);
    MH.cc(null, null, false);
    MH.cctx(-1L, null, -1);
    MH.cm(-1L, null, null, null, null, null, null, -1, -1, -1, -1, -1L);
    PANCC.a(null, null, null, -1);
    RH.h(-1, null);
    RO.udn(null);
    XH.cpf(null, null, null, null);
    XH.h(null, -1, null);

    KH.gsuk0Init();
    PRLXH.hInit();
    
    TakipiAgentLogger.flush();
    TakipiAgentLogger.flushDiag();

    UniversalHasher.jniHashInit();
    C.p("Test", new byte[0]);

    Thread.currentThread().inm$ = false;
  }

}

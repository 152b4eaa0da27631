// Stand-in for the agent's native JVMTI host (issue 15, first step): a -javaagent whose premain configures
// 008_agent's TransformManager (TT) and hands each class the JVM loads to TT.transformClass.
// The agent jar itself goes on the boot class path (-Xbootclasspath/a:), java.base is patched with the fields the
// agent reads (--patch-module java.base=stubs/java-base-fields/target/java-base).
package agenthost;

import com.welbezo.bugtale.agent.a.h.CH;
import com.welbezo.bugtale.agent.a.i.CRI;
import com.welbezo.bugtale.agent.a.logging.LocalsFrameGen;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.a.tvm.XMH;
import com.welbezo.bugtale.agent.instrument2.AbstractClassTransformer;
import com.welbezo.bugtale.agent.instrument2.AbstractProviderTransformer;
import com.welbezo.bugtale.agent.instrument2.InstrumentationTransformer;
import com.welbezo.bugtale.agent.instrument2.JBossLogRawAdvice;
import com.welbezo.bugtale.agent.instrument2.JulLogRecordAdvice;
import com.welbezo.bugtale.agent.instrument2.Log4jCoreAdvice;
import com.welbezo.bugtale.agent.instrument2.Log4jForcedLogPatch;
import com.welbezo.bugtale.agent.instrument2.LogAdviceSet;
import com.welbezo.bugtale.agent.instrumentation.tvm.TC$B;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import jdk.internal.misc.TerminatingThreadLocal;

public class AgentHost {
  /** Makes one of the instrument2 transformers that nothing in Java creates (agent.md §3.5) for one class. */
  interface TransformerFactory {
    AbstractClassTransformer create(ClassReader reader, ClassWriter writer, List sites);
  }

  /** The transformers each class goes through after TT, in this order. */
  static final List<TransformerFactory> TRANSFORMERS = List.of(
      // jobs 7-9: the log-message patches, the log-event hooks (with the buffer size and lowest level of the config, as
      // a/tvm/crh/CRH reads them) and the MDC patches
      (reader, writer, sites) -> new LogPatches(reader, writer, sites),
      (reader, writer, sites) -> new LogAdviceSet(reader, writer, sites, new CRI(TT.config.cMC, TT.config.cMLL), false),
      (reader, writer, sites) -> new InstrumentationTransformer(reader, writer, sites, null, false).setEnabled(true)
  );

  /**
   * The log-message patches (job 7), which no instrument2 transformer lists; each gets the XLLC.c level table of its
   * framework, the one the matching XMH.log overload scores with.
   */
  static final class LogPatches extends AbstractProviderTransformer {
    private static final Map PATCHES = indexProviders(new JulLogRecordAdvice(5), new JBossLogRawAdvice(4),
        new Log4jCoreAdvice(6), new Log4jForcedLogPatch(7));

    LogPatches(ClassReader reader, ClassWriter writer, List sites) {
      super(reader, writer, sites, null, false);
    }

    @Override
    protected Map getProviders() {
      return PATCHES;
    }
  }

  /**
   * The options are TC$B's 43 positional arguments, comma separated (an empty one takes TC$B's default). As
   * HeaplessInstrumenter does, the frame classes F2/LF2 are then written into the boot class directory (argument 1),
   * which must be on -Xbootclasspath/a: too.
   */
  public static void premain(String options, Instrumentation inst) throws Exception {
    // The natives' library (src/main/c/agentnatives.c) lies next to this jar; it binds 008's native methods.
    File jar = new File(AgentHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    System.load(new File(jar.getParentFile(), "libagentnatives.so").getPath());
    TT.configure(new TC$B(options.split(",", -1)));
    if (!TT.config.lM) {
      LocalsFrameGen.generate(TT.config.bC, TT.config.fOl, TT.config.fIl, TT.config.fLl, TT.config.fFl, TT.config.fDl,
          TT.config.lfOl, TT.config.lfIl, TT.config.lfLl, TT.config.lfFl, TT.config.lfDl);
    }
    AtomicInteger classIds = new AtomicInteger();
    // The patched JDK logger calls the agent's hooks on the boot class path.
    inst.redefineModule(ModuleLayer.boot().findModule("java.logging").get(), Set.of(XMH.class.getModule()), Map.of(),
        Map.of(), Set.of(), Map.of());
    inst.addTransformer(new ClassFileTransformer() {
      @Override
      public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // Of the boot class path only the agent's own classes (TT rewrites FC, FLC and SDU) go to TT; the JDK's go to
        // the transformers alone.
        byte[] result = loader == null && !className.startsWith("com/welbezo/bugtale/agent/") ? null
            : TT.transformClass(classIds.incrementAndGet(), className, bytes, loader != null, false, false, false,
                new String[0], null, new String[0], 0, false, false, false);
        result = applyTransformers(loader, result != null ? result : bytes);
        if (result != null && !Arrays.equals(result, bytes)) {
          System.err.println("[agent-host] instrumented " + className + " (" + bytes.length + " -> " + result.length + " bytes)");
        }
        return result;
      }
    }, true);
    for (Class<?> loaded : inst.getAllLoadedClasses()) {
      if (loaded.getName().equals("java.util.logging.Logger")) retransform(inst, loaded);
    }
    // As the native host at a thread's end (JVMTI ThreadEnd runs on the ending thread): the main thread's log events.
    inst.redefineModule(Object.class.getModule(), Set.of(), Map.of("jdk.internal.misc", Set.of(AgentHost.class.getModule())),
        Map.of(), Set.of(), Map.of());
    new TerminatingThreadLocal<Object>() {
      @Override
      protected void threadTerminated(Object value) {
        drainLogEvents();
      }
    }.set(Boolean.TRUE);
  }

  /** A class loaded before premain goes through the transformers now (its method bodies only). */
  static void retransform(Instrumentation inst, Class<?> loaded) {
    try {
      inst.retransformClasses(loaded);
    } catch (Exception e) {
      System.err.println("[agent-host] retransform " + loaded.getName() + ": " + e);
    }
  }

  /**
   * The current thread's buffered log events (job 8) through CH.r, one line each with CH.r's code, then CH.clr.
   */
  static void drainLogEvents() {
    int size = Math.max(TT.config.cMC, 0);
    byte[] types = new byte[size];
    long[] times = new long[size];
    int[] levels = new int[size];
    String[] messages = new String[size];
    String[] loggers = new String[size];
    int code = CH.r(types, times, levels, messages, loggers);
    for (int i = 0; i < size; i++) {
      if (types[i] != 0) {
        System.err.println("[agent-host] CH.r " + code + " log event " + types[i] + " " + levels[i] + " " + loggers[i] + ": " + messages[i]);
      }
    }
    CH.clr();
  }

  /** Runs the class through each transformer; one that rewrites it hands its bytes on to the next. */
  static byte[] applyTransformers(ClassLoader loader, byte[] bytes) {
    for (TransformerFactory factory : TRANSFORMERS) {
      ClassReader reader = new ClassReader(bytes);
      // The injected branches need stack map frames; their common types resolve through the class's own loader.
      ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
        @Override
        protected ClassLoader getClassLoader() {
          return loader;
        }
      };
      if (factory.create(reader, writer, new ArrayList()).transform()) bytes = writer.toByteArray();
    }
    return bytes;
  }
}

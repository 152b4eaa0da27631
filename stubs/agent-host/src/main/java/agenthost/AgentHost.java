// Stand-in for the agent's native JVMTI host (issue 15, first step): a -javaagent whose premain configures
// 008_agent's TransformManager (TT) and hands each class the JVM loads to TT.transformClass.
// The agent jar itself goes on the boot class path (-Xbootclasspath/a:), java.base is patched with the fields the
// agent reads (--patch-module java.base=stubs/java-base-fields/target/java-base).
package agenthost;

import com.welbezo.bugtale.agent.a.h.DH;
import com.welbezo.bugtale.agent.addon.newrelic.NRW;
import com.welbezo.bugtale.agent.a.logging.LocalsFrameGen;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.instrument2.AbstractClassTransformer;
import com.welbezo.bugtale.agent.instrument2.ClassTransformer;
import com.welbezo.bugtale.agent.instrument2.ContextMapTransformer;
import com.welbezo.bugtale.agent.instrument2.ErrorTransformer;
import com.welbezo.bugtale.agent.instrument2.KeyStrength;
import com.welbezo.bugtale.agent.instrument2.ReqInvTransformer;
import com.welbezo.bugtale.agent.instrumentation.tvm.TC$B;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.registry.CMI;
import com.welbezo.bugtale.agent.reqinv.RII;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AgentHost {
  /**
   * Makes one of the instrument2 transformers that nothing in Java creates (agent.md §3.5) for one class, or null for a
   * class it doesn't take.
   */
  interface TransformerFactory {
    AbstractClassTransformer create(ClassReader reader, ClassWriter writer, List sites);
  }

  /** Per class, the targeted methods (name + descriptor) with their key and strength, and the counted ones with their id. */
  static final Map<String, Map> CONTEXTS = new HashMap<>(), REQ_INV = new HashMap<>();
  /** The classes ErrorTransformer has hooks for (NoticeErrorHook, StackTraceHook). */
  static final Set<String> ERROR_CLASSES = Set.of(NRW.NEW_RELIC_CLASS, "java/lang/Throwable");

  /** The transformers each class goes through after TT, in this order. */
  static final List<TransformerFactory> TRANSFORMERS = List.of(
      // jobs 13-15, 18: the New Relic and AppDynamics add-ons, the method contexts and the counted methods; the last two
      // get the class's methods of -Dagent.contexts=a/B.run()V,... and -Dagent.reqinv=a/B.run()V=<id>,...
      (reader, writer, sites) -> ERROR_CLASSES.contains(reader.getClassName())
          ? new ErrorTransformer(reader, writer, sites, null, false) : null,
      (reader, writer, sites) -> new ClassTransformer(reader, writer, sites, null, false),
      (reader, writer, sites) -> new ContextMapTransformer(reader, writer, sites,
          CONTEXTS.containsKey(reader.getClassName()) ? new CMI(CONTEXTS.get(reader.getClassName())) : null, false),
      (reader, writer, sites) -> REQ_INV.containsKey(reader.getClassName())
          ? new ReqInvTransformer(reader, writer, sites, new RII(REQ_INV.get(reader.getClassName())), false) : null
  );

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
    // The counted methods' DynInst classes are written where the frame classes are, on the boot class path.
    TT.config.recordingDir = TT.config.bC;
    // The method contexts' bridge and metrics, before a targeted class is rewritten; each finish is timed.
    DH.i(true, false);
    targets("agent.contexts", CONTEXTS, false);
    targets("agent.reqinv", REQ_INV, true);
    AtomicInteger classIds = new AtomicInteger();
    ClassFileTransformer transformer = new ClassFileTransformer() {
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
    };
    inst.addTransformer(transformer, true);
    // Throwable was loaded before premain; its getStackTrace gets the add-ons' hooks this way.
    inst.retransformClasses(Throwable.class);
  }

  /** Reads -D<property>=a/B.run()V[=<id>],... into class -> (name + descriptor -> id, or a key and strength). */
  static void targets(String property, Map<String, Map> into, boolean ids) {
    int key = 0;
    for (String target : System.getProperty(property, "").split(",")) {
      int dot = target.indexOf('.'), eq = ids ? target.lastIndexOf('=') : target.length();
      if (dot > 0 && eq > dot) into.computeIfAbsent(target.substring(0, dot), c -> new HashMap<>())
          .put(target.substring(dot + 1, eq), ids ? Integer.valueOf(target.substring(eq + 1)) : new KeyStrength(key++, true));
    }
  }

  /** Runs the class through each transformer; one that rewrites it hands its bytes on to the next. */
  static byte[] applyTransformers(ClassLoader loader, byte[] bytes) {
    for (TransformerFactory factory : TRANSFORMERS) {
      ClassReader reader = new ClassReader(bytes);
      // The injected branches need stack map frames; a type the loader can't give yet merges as Object.
      ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_FRAMES) {
        @Override
        protected ClassLoader getClassLoader() {
          return loader;
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
          try {
            return super.getCommonSuperClass(type1, type2);
          } catch (Throwable e) {
            return "java/lang/Object";
          }
        }
      };
      AbstractClassTransformer transformer = factory.create(reader, writer, new ArrayList());
      if (transformer != null && transformer.transform()) bytes = writer.toByteArray();
    }
    return bytes;
  }
}

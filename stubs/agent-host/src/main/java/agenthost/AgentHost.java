// Stand-in for the agent's native JVMTI host (issue 15, first step): a -javaagent whose premain configures
// 008_agent's TransformManager (TT) and hands each class the JVM loads to TT.transformClass.
// The agent jar itself goes on the boot class path (-Xbootclasspath/a:), java.base is patched with the fields the
// agent reads (--patch-module java.base=stubs/java-base-fields/target/java-base).
package agenthost;

import com.welbezo.bugtale.agent.a.logging.LocalsFrameGen;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.instrument2.AbstractClassTransformer;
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
import java.util.concurrent.atomic.AtomicInteger;

public class AgentHost {
  /** Makes one of the instrument2 transformers that nothing in Java creates (agent.md §3.5) for one class. */
  interface TransformerFactory {
    AbstractClassTransformer create(ClassReader reader, ClassWriter writer, List sites);
  }

  /** The transformers each class goes through after TT, in this order. */
  static final List<TransformerFactory> TRANSFORMERS = List.of(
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
    TC$B builder = new TC$B(options.split(",", -1));
    // The argv fixes cacheClasses off; the native host sets it through the builder (-Dagent.cacheClasses=true here).
    if (Boolean.getBoolean("agent.cacheClasses")) builder.ecC();
    TT.configure(builder);
    if (!TT.config.lM) {
      LocalsFrameGen.generate(TT.config.bC, TT.config.fOl, TT.config.fIl, TT.config.fLl, TT.config.fFl, TT.config.fDl,
          TT.config.lfOl, TT.config.lfIl, TT.config.lfLl, TT.config.lfFl, TT.config.lfDl);
    }
    AtomicInteger classIds = new AtomicInteger();
    inst.addTransformer(new ClassFileTransformer() {
      @Override
      public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // Of the boot class path only the agent's own classes (TT rewrites FC, FLC and SDU) go to TT; the JDK's go to
        // the transformers alone.
        byte[] result = loader == null && !className.startsWith("com/welbezo/bugtale/agent/") ? null
            : TT.transformClass(classIds.incrementAndGet(), className, bytes, loader != null, false, false, false,
                new String[0], null, new String[0], 0, false, false, false);
        result = applyTransformers(result != null ? result : bytes);
        if (result != null && !Arrays.equals(result, bytes)) {
          System.err.println("[agent-host] instrumented " + className + " (" + bytes.length + " -> " + result.length + " bytes)");
        }
        return result;
      }
    });
  }

  /** Runs the class through each transformer; one that rewrites it hands its bytes on to the next. */
  static byte[] applyTransformers(byte[] bytes) {
    for (TransformerFactory factory : TRANSFORMERS) {
      ClassReader reader = new ClassReader(bytes);
      ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
      if (factory.create(reader, writer, new ArrayList()).transform()) bytes = writer.toByteArray();
    }
    return bytes;
  }
}

// Stand-in for the agent's native JVMTI host: a -javaagent whose premain configures
// 008_agent's TransformManager (TT) and hands each class the JVM loads to TT.transformClass.
// The agent jar itself goes on the boot class path (-Xbootclasspath/a:), java.base is patched with the fields the
// agent reads (--patch-module java.base=stubs/java-base-fields/target/java-base).
package agenthost;

import com.welbezo.bugtale.agent.a.h.CH;
import com.welbezo.bugtale.agent.a.h.DH;
import com.welbezo.bugtale.agent.a.h.RO;
import com.welbezo.bugtale.agent.a.i.CRI;
import com.welbezo.bugtale.agent.a.logging.LocalsFrameGen;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.a.logging.TimeTicker;
import com.welbezo.bugtale.agent.a.tvm.XMH;
import com.welbezo.bugtale.agent.codec.p.ParallaxThresholds;
import com.welbezo.bugtale.agent.addon.newrelic.NRW;
import com.welbezo.bugtale.agent.instrument2.AbstractClassTransformer;
import com.welbezo.bugtale.agent.instrument2.AbstractProviderTransformer;
import com.welbezo.bugtale.agent.instrument2.ClassTransformer;
import com.welbezo.bugtale.agent.instrument2.ContextMapTransformer;
import com.welbezo.bugtale.agent.instrument2.ErrorTransformer;
import com.welbezo.bugtale.agent.instrument2.HookInjector;
import com.welbezo.bugtale.agent.instrument2.InstrumentationTransformer;
import com.welbezo.bugtale.agent.instrument2.JBossLogRawAdvice;
import com.welbezo.bugtale.agent.instrument2.JulLogRecordAdvice;
import com.welbezo.bugtale.agent.instrument2.KeyStrength;
import com.welbezo.bugtale.agent.instrument2.Log4jCoreAdvice;
import com.welbezo.bugtale.agent.instrument2.Log4jForcedLogPatch;
import com.welbezo.bugtale.agent.instrument2.LogAdviceSet;
import com.welbezo.bugtale.agent.instrument2.MappingClassVisitor;
import com.welbezo.bugtale.agent.instrument2.MarkerMethodTransformer;
import com.welbezo.bugtale.agent.instrument2.ParallaxClassVisitor;
import com.welbezo.bugtale.agent.instrument2.ReqInvTransformer;
import com.welbezo.bugtale.agent.instrument2.SendErrorTransformer;
import com.welbezo.bugtale.agent.instrument2.ServletContextTransformer;
import com.welbezo.bugtale.agent.instrumentation.tvm.TC$B;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.registry.CMI;
import com.welbezo.bugtale.agent.reqinv.RII;
import com.welbezo.bugtale.agent.runtime.info.NPI;
import com.welbezo.bugtale.agent.runtime.instrument.MappingInfo;
import com.welbezo.bugtale.agent.runtime.tvm.TKM;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jdk.internal.misc.TerminatingThreadLocal;

public class AgentHost {
  /** Makes one of the instrument2 transformers that nothing in Java creates (agent.md §3.5) for one class (null: none). */
  interface TransformerFactory {
    AbstractClassTransformer create(ClassReader reader, ClassWriter writer, List sites);
  }

  /** The prefix a wrapped native keeps (set as the JVM's native method prefix, so the native still binds). */
  static final String NATIVE_PREFIX = "$bt$";
  /** The classes whose natives are wrapped for slow-call timing: -Dagent.wrap.natives=a/B,c/D. */
  static final Set<String> WRAPPED = Set.of(System.getProperty("agent.wrap.natives", "").split(","));
  /** The out-of-process instrumenter's classes (-Dagent.instrumented=DIR, as HeaplessHost writes them): loaded as they are. */
  static final String INSTRUMENTED = System.getProperty("agent.instrumented");
  /** The mapped methods with their keys: -Dagent.mapping=a/B.run()V=50,... (class, name+descriptor, key). */
  static final Map<String, Map> MAPPINGS = new HashMap<>();
  /** The timed methods with their parallax ids: -Dagent.parallax=a/B.run()V=<id>:<threshold ms>,... */
  static final Map<String, Map> PARALLAX = new HashMap<>();
  /** Per class, the targeted methods (name + descriptor) with their key and strength, and the counted ones with their id. */
  static final Map<String, Map> CONTEXTS = new HashMap<>(), REQ_INV = new HashMap<>();

  /** The transformers each class goes through after TT, in this order. */
  static final List<TransformerFactory> TRANSFORMERS = List.of(
      // jobs 7-9: the log-message patches, the log-event hooks (with the buffer size and lowest level of the config, as
      // a/tvm/crh/CRH reads them) and the MDC patches
      (reader, writer, sites) -> new LogPatches(reader, writer, sites),
      (reader, writer, sites) -> new LogAdviceSet(reader, writer, sites, new CRI(TT.config.cMC, TT.config.cMLL), false),
      (reader, writer, sites) -> new InstrumentationTransformer(reader, writer, sites, null, false).setEnabled(true),
      forClasses((reader, writer, sites) -> new SendErrorTransformer(reader, writer, sites, null, false),
          "org/apache/catalina/connector/Response", "org/eclipse/jetty/server/Response"),
      forClasses((reader, writer, sites) -> new ServletContextTransformer(reader, writer, sites, null, false),
          "javax/servlet/GenericServlet"),
      forClasses((reader, writer, sites) -> new HookInjector(reader, writer, sites, null, false),
          "org/apache/felix/framework/BundleWiringImpl$BundleClassLoader", "org/jboss/modules/ModuleClassLoader"),
      (reader, writer, sites) -> new MarkerMethodTransformer(reader, writer, sites,
          WRAPPED.contains(reader.getClassName()) ? new NPI(NATIVE_PREFIX) : null, false),
      (reader, writer, sites) -> !MAPPINGS.containsKey(reader.getClassName()) ? null
          : new MappingClassVisitor(reader, writer, sites, new MappingInfo(MAPPINGS.get(reader.getClassName())), false),
      // job 16: the slow-call measurement of the methods of -Dagent.parallax
      (reader, writer, sites) -> !PARALLAX.containsKey(reader.getClassName()) ? null
          : new ParallaxClassVisitor(reader, writer, sites, new MappingInfo(PARALLAX.get(reader.getClassName())), false),
      // jobs 13-15, 18: the New Relic and AppDynamics add-ons, the method contexts and the counted methods; the last two
      // get the class's methods of -Dagent.contexts=a/B.run()V,... and -Dagent.reqinv=a/B.run()V=<id>,...
      forClasses((reader, writer, sites) -> new ErrorTransformer(reader, writer, sites, null, false),
          NRW.NEW_RELIC_CLASS, "java/lang/Throwable"),
      (reader, writer, sites) -> new ClassTransformer(reader, writer, sites, null, false),
      (reader, writer, sites) -> new ContextMapTransformer(reader, writer, sites,
          CONTEXTS.containsKey(reader.getClassName()) ? new CMI(CONTEXTS.get(reader.getClassName())) : null, false),
      (reader, writer, sites) -> REQ_INV.containsKey(reader.getClassName())
          ? new ReqInvTransformer(reader, writer, sites, new RII(REQ_INV.get(reader.getClassName())), false) : null
  );

  /** The factory for the classes a transformer's providers name (the host hands it no other class); else none. */
  static TransformerFactory forClasses(TransformerFactory factory, String... classes) {
    Set<String> names = Set.of(classes);
    return (reader, writer, sites) -> names.contains(reader.getClassName()) ? factory.create(reader, writer, sites) : null;
  }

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
    TC$B builder = new TC$B(options.split(",", -1));
    // The argv fixes cacheClasses off; the native host sets it through the builder (-Dagent.cacheClasses=true here).
    if (Boolean.getBoolean("agent.cacheClasses")) builder.ecC();
    // So is the native collector (eNC, off in the argv; -Dagent.nativeCollector=true): frame ids, locals tables and
    // hashes then come from the natives.
    if (Boolean.getBoolean("agent.nativeCollector")) builder.sENC(true);
    TT.configure(builder);
    // As the native host: the running threads' int stacks in light mode (JVMTI ThreadStart gives later ones theirs).
    prepareThreads();
    if (!TT.config.lM) {
      LocalsFrameGen.generate(TT.config.bC, TT.config.fOl, TT.config.fIl, TT.config.fLl, TT.config.fFl, TT.config.fDl,
          TT.config.lfOl, TT.config.lfIl, TT.config.lfLl, TT.config.lfFl, TT.config.lfDl);
    }
    // The method contexts' bridge and metrics, before a targeted class is rewritten; each finish is timed.
    DH.i(true, false);
    targets("agent.contexts", CONTEXTS, false);
    targets("agent.reqinv", REQ_INV, true);
    for (String mapping : System.getProperty("agent.mapping", "").split(",")) {
      int dot = mapping.indexOf('.'), eq = mapping.lastIndexOf('=');
      if (dot > 0 && eq > dot) {
        MAPPINGS.computeIfAbsent(mapping.substring(0, dot), c -> new HashMap<>())
            .put(mapping.substring(dot + 1, eq), Long.valueOf(mapping.substring(eq + 1)));
      }
    }
    // Each timed method's id and threshold, which the injected guard reads from ParallaxThresholds' pIC<id>/pTC<id>.
    for (String timed : System.getProperty("agent.parallax", "").split(",")) {
      int dot = timed.indexOf('.'), eq = timed.lastIndexOf('='), colon = timed.lastIndexOf(':');
      if (dot > 0 && eq > dot && colon > eq) {
        int id = Integer.parseInt(timed.substring(eq + 1, colon));
        PARALLAX.computeIfAbsent(timed.substring(0, dot), c -> new HashMap<>()).put(timed.substring(dot + 1, eq), id);
        ParallaxThresholds.class.getField("pIC" + id).setLong(null, id);
        ParallaxThresholds.class.getField("pTC" + id).setLong(null, Long.parseLong(timed.substring(colon + 1)));
      }
    }
    // A deployment name the host already has (-Dagent.deployment.name) spares the webapps' manifests.
    if (System.getProperty("agent.deployment.name") != null) RO.dnwf();
    AtomicInteger classIds = new AtomicInteger();
    // The patched JDK logger calls the agent's hooks on the boot class path.
    inst.redefineModule(ModuleLayer.boot().findModule("java.logging").get(), Set.of(XMH.class.getModule()), Map.of(),
        Map.of(), Set.of(), Map.of());
    ClassFileTransformer transformer = new ClassFileTransformer() {
      @Override
      public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // Every class goes to TT, the JDK's as third-party (not local); the exception hooks go into Throwables'
        // constructors only (they write Throwable's fields on this), and Thread gets its uncaught-exception hook.
        if (INSTRUMENTED != null && new File(INSTRUMENTED, className + ".class").isFile()) return null;
        byte[] result = TT.transformClass(classIds.incrementAndGet(), className, bytes, loader != null, false, false,
            false, new String[0], null, new String[0], 0, extendsClass(Throwable.class, loader, bytes),
            isGuardedLoader(loader, bytes), true);
        result = applyTransformers(loader, result != null ? result : bytes);
        if (result != null && !Arrays.equals(result, bytes)) {
          System.err.println("[agent-host] instrumented " + className + " (" + bytes.length + " -> " + result.length + " bytes)");
        }
        return result;
      }
    };
    inst.addTransformer(transformer, true);
    inst.setNativeMethodPrefix(transformer, NATIVE_PREFIX);
    // Loaded before premain: Thread (uncaught handler), the Throwables (constructor hooks), TT's preloads among them,
    // JUL's Logger if it was (job 7), and the rest of java.lang (the throws inside it, e.g. Integer.parseInt's).
    List<Class<?>> early = new ArrayList<>();
    for (Class<?> c : inst.getAllLoadedClasses()) {
      if (Throwable.class.isAssignableFrom(c) || c.getName().equals("java.util.logging.Logger")
          || c.getPackageName().equals("java.lang") && inst.isModifiableClass(c)) {
        early.add(c);
      }
    }
    inst.retransformClasses(early.toArray(new Class<?>[0]));
    // (Throwable's getStackTrace gets the add-ons' hooks this way too.)
    // As the native host at a thread's end (JVMTI ThreadEnd runs on the ending thread): the main thread's log events.
    inst.redefineModule(Object.class.getModule(), Set.of(), Map.of("jdk.internal.misc", Set.of(AgentHost.class.getModule())),
        Map.of(), Set.of(), Map.of());
    new TerminatingThreadLocal<Object>() {
      @Override
      protected void threadTerminated(Object value) {
        drainLogEvents();
      }
    }.set(Boolean.TRUE);
    // Ready: exception handling on (Thread.ie$), and backtraces on (nBT, the one setting updateConfig merges, is false
    // in a new builder).
    Thread.class.getField("ie$").setBoolean(null, true);
    TT.updateConfig(new TC$B());
    // The host's tiny-link settings: the links' URL prefix, the service's key (in each link; KH.gsuk0 gives it), and
    // whether an exception not reported again gets its hit's link in its message (ETL).
    TKM.uSUP(System.getProperty("agent.tinylink.url", "http://127.0.0.1/"));
    // New Relic's add-on takes the same prefix: it finds the link in an exception's message by it.
    NRW.uSUP(System.getProperty("agent.tinylink.url", "http://127.0.0.1/"));
    TKM.sUK = Integer.getInteger("agent.service.key", 1);
    TKM.sEtl(Boolean.parseBoolean(System.getProperty("agent.etl", "true")));
    // The agent's clock (TimeTicker.elapsedTime, which HS's throttles and TKM's link times read): a tick a second, the
    // real clock every 21st; the first before the application starts (0 until then).
    TimeTicker.tick();
    Executors.newSingleThreadScheduledExecutor(task -> {
      Thread clock = new Thread(task, "agent-clock");
      clock.setDaemon(true);
      return clock;
    }).scheduleAtFixedRate(TimeTicker::tick, 1, 1, TimeUnit.SECONDS);
    // The counted methods' DynInst classes are written where the frame classes are, on the boot class path. Last, as a
    // TT.updateConfig makes a new TC, without the settings the host sets on it.
    TT.config.recordingDir = TT.config.bC;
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

  /** The natives' library gives each running thread its int stack in light mode (Thread.iS$, iSS ints). */
  static native void prepareThreads();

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

  /**
   * Whether TT instruments the class as a class loader: one whose loadClass/findClass sends the names under the
   * target package (argument 4) to the boot loader. With no target package no loader is guarded.
   */
  static boolean isGuardedLoader(ClassLoader loader, byte[] bytes) {
    return loader != null && !TT.config.aP.isEmpty() && extendsClass(ClassLoader.class, loader, bytes);
  }

  /**
   * Whether the class is the given one or extends it, read up the chain from the class files (a class loaded in a
   * transform would go untransformed).
   */
  static boolean extendsClass(Class<?> type, ClassLoader loader, byte[] bytes) {
    try {
      for (ClassReader reader = new ClassReader(bytes); ; ) {
        if (reader.getClassName().equals(type.getName().replace('.', '/'))) return true;
        String file = reader.getSuperName() + ".class";
        try (InputStream in = loader != null ? loader.getResourceAsStream(file) : ClassLoader.getSystemResourceAsStream(file)) {
          if (reader.getSuperName() == null || in == null) return false;
          reader = new ClassReader(in);
        }
      }
    } catch (Throwable e) {
      return false;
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

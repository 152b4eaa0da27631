package agenthost;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 1 and 5 (classes instrumented with frames, locals and catch/finally hooks; frames and locals kept on the thread
 * at run time) in-process, jobs 2 and 23 (HeaplessInstrumenter's process, driven through its live file and SIGWINCH).
 */
class HeaplessTest {
  static final String CHAIN = "frames [F2] [F2 o0=NumberFormatException o1=\"x\" o2=\"x\" i0=1] [F2 o0=String[]]";

  @Test
  void framesAndLocalsRecordedInProcess(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.heapless.Main", List.of());
    assertEquals(0, run.exit, run.err);
    assertEquals("parsed 42\n" + CHAIN + "\nparsed x\n42 -1\n", run.out);
    assertTrue(run.err.contains("instrumented sample/heapless/Main "), run.err);
  }

  /**
   * With the class cache on, the first run writes each class under <prefix>/{lc,3rd}/inst-ver-1; the second takes it
   * from there and hands its frame ids and locals tables to the host (natives Frame.gFI and Frame.rLT).
   */
  @Test
  void cachedClassesReplayTheirFramesToTheHost(@TempDir Path dir) throws Exception {
    AgentRun first = AgentRun.runCached(dir.resolve("1"), "sample.heapless.Main", dir.resolve("cache"));
    assertEquals(0, first.exit, first.err);
    assertTrue(first.records().stream().noneMatch(r -> r.startsWith("Frame.")), first.records().toString());
    assertTrue(Files.isDirectory(dir.resolve("cache/lc/inst-ver-1")) && Files.isDirectory(dir.resolve("cache/3rd/inst-ver-1")));
    AgentRun second = AgentRun.runCached(dir.resolve("2"), "sample.heapless.Main", dir.resolve("cache"));
    assertEquals(first.out, second.out, second.err);
    List<String> records = second.records();
    assertTrue(records.stream().anyMatch(r -> r.matches("Frame\\.gFI\t\\d+\tsample/heapless/Main\\.parse\\(Ljava/lang/String;\\)I")),
        records.toString());
    assertTrue(records.stream().anyMatch(r -> r.startsWith("Frame.rLT\t") && r.endsWith("\t[e,text,tries,trimmed]\t1\t0")),
        records.toString());
  }

  /** With the native collector on (as the host sets it), frame ids, locals tables and hashes go to the natives. */
  @Test
  void nativeCollectorHandsFramesAndHashesToTheNatives(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, List.of("-Dagent.nativeCollector=true"), "sample.heapless.Main", List.of());
    assertEquals("parsed 42\n" + CHAIN + "\nparsed x\n42 -1\n", run.out, run.err);
    List<String> records = run.records();
    assertTrue(records.stream().anyMatch(r -> r.matches("Frame\\.gFI\t\\d+\tsample/heapless/Main\\.parse\\(Ljava/lang/String;\\)I")),
        records.toString());
    assertTrue(records.stream().anyMatch(r -> r.startsWith("Frame.rLT\t") && r.endsWith("\t[e,text,tries,trimmed]\t1\t0")),
        records.toString());
    assertTrue(records.stream().anyMatch(r -> r.startsWith("UniversalHasher.jniHash\tsample/heapless/Main.")), records.toString());
  }

  @Test
  void instrumenterProcessInstrumentsInputFiles(@TempDir Path dir) throws Exception {
    Files.createFile(dir.resolve("live"));
    Process instrumenter = startInstrumenter(dir);
    String printed = host(instrumenter, dir, "100100", System.getProperty("sample.classes") + "/sample/heapless/Main.class");
    assertTrue(printed.contains(" sample/heapless/Main.parse(Ljava/lang/String;)I ")
        && printed.contains(" locals [e, text, tries, trimmed]\n"), printed);
    assertTrue(Files.exists(dir.resolve("dumps/pre_sample_heapless_Main.class"))
        && Files.exists(dir.resolve("dumps/post_sample_heapless_Main.class")));
    // With live gone and the queue empty the process ends by itself.
    Files.delete(dir.resolve("live"));
    assertTrue(instrumenter.waitFor(20, TimeUnit.SECONDS));
    AgentRun run = AgentRun.runFromBoot(dir.resolve("run"), "sample.heapless.Main", dir.resolve("classes"));
    assertEquals(0, run.exit, run.err);
    assertTrue(run.out.contains(CHAIN), run.out);
    assertFalse(run.err.contains("instrumented sample/heapless/Main"), run.err);
  }

  /** A class older than Java 6 is instrumented without locals, and the output record says so. */
  @Test
  void instrumenterDiscardsLocalsOfPreJava6Classes(@TempDir Path dir) throws Exception {
    ClassReader reader = new ClassReader(Files.readAllBytes(Path.of(System.getProperty("sample.classes"), "sample/App.class")));
    ClassWriter writer = new ClassWriter(0);
    reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
      @Override
      public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(Opcodes.V1_5, access, name, signature, superName, interfaces);
      }
    }, ClassReader.SKIP_FRAMES);
    Files.write(dir.resolve("App.class"), writer.toByteArray());
    Files.createFile(dir.resolve("live"));
    Process instrumenter = startInstrumenter(dir);
    String printed = host(instrumenter, dir, "100000", dir.resolve("App.class").toString());
    instrumenter.destroy();
    assertTrue(printed.endsWith("localsDiscarded 1 version 49\n"), printed);
  }

  /** Without live the process ends before it is ready; with a live file nobody touches it ends 10 s on. */
  @Test
  void instrumenterEndsWhenLiveIsMissingOrStale(@TempDir Path dir) throws Exception {
    Process instrumenter = startInstrumenter(dir);
    assertTrue(instrumenter.waitFor(20, TimeUnit.SECONDS));
    assertFalse(Files.exists(dir.resolve("ready")));
    Files.createFile(dir.resolve("live"));
    instrumenter = startInstrumenter(dir);
    long start = System.nanoTime();
    assertTrue(instrumenter.waitFor(30, TimeUnit.SECONDS));
    assertTrue(System.nanoTime() - start > TimeUnit.SECONDS.toNanos(9) && Files.exists(dir.resolve("ready")));
  }

  /** HeaplessHost with the given record flags, for one class file; what it printed. */
  static String host(Process instrumenter, Path dir, String flags, String classFile) throws Exception {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(printed, true));
    System.setProperty("heapless.flags", flags);
    try {
      HeaplessHost.main(new String[] {Long.toString(instrumenter.pid()), dir.toString(), dir.resolve("classes").toString(), classFile});
    } finally {
      System.setOut(stdout);
      System.clearProperty("heapless.flags");
    }
    return printed.toString();
  }

  /** java -cp <agent jars> HeaplessInstrumenter with the 43 arguments: 1 the frame classes, 5 the dumps, 6 the work folder. */
  static Process startInstrumenter(Path dir) throws Exception {
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("agent.jar") + ":" + System.getProperty("agent.sdk.jar"),
        "--patch-module", "java.base=" + System.getProperty("java.base.patch"),
        "com.welbezo.bugtale.agent.a.logging.HeaplessInstrumenter"));
    List<String> args = new ArrayList<>(Collections.nCopies(43, ""));
    args.set(1, dir.resolve("frames").toString());
    args.set(5, dir.resolve("dumps").toString());
    args.set(6, dir.toString());
    command.addAll(args);
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("instrumenter.log").toFile()).start();
  }
}

package agenthost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs a main class of the test classes in a child JVM under the agent, as the README's agent command does, with the
 * natives' record in {@code natives.txt} of the given folder. Extra class path entries (served jars) come after the
 * test classes; options replace single TC$B arguments (index to value).
 */
final class AgentRun {
  final int exit;
  final String out;
  final String err;
  final Path record;

  private AgentRun(int exit, String out, String err, Path record) {
    this.exit = exit;
    this.out = out;
    this.err = err;
    this.record = record;
  }

  /** The natives' record, one line per call (empty when no native was called). */
  List<String> records() throws Exception {
    return Files.exists(record) ? Files.readAllLines(record) : List.of();
  }

  static AgentRun run(Path dir, String mainClass, List<String> classPath, String... options) throws Exception {
    return run(dir, List.of(), mainClass, classPath, options);
  }

  /** As run, with a folder of classes instrumented beforehand on the boot class path (so not instrumented again). */
  static AgentRun runFromBoot(Path dir, String mainClass, Path classes) throws Exception {
    return run(dir, List.of("-Xbootclasspath/a:" + classes, "-Dagent.instrumented=" + classes), mainClass, List.of());
  }

  /** As run, with the class cache on (as the host sets it) under the given folder, the classes' prefix (argument 0). */
  static AgentRun runCached(Path dir, String mainClass, Path cache) throws Exception {
    return run(dir, List.of("-Dagent.cacheClasses=true"), mainClass, List.of(), "0", cache.toString());
  }

  /** The same with JVM arguments (the host's -D settings) before the agent's. */
  static AgentRun run(Path dir, List<String> jvmArgs, String mainClass, List<String> classPath, String... options)
      throws Exception {
    Path frames = Files.createDirectories(dir.resolve("frames"));
    List<String> args = new ArrayList<>(Collections.nCopies(43, ""));
    args.set(1, frames.toString());
    for (int i = 0; i + 1 < options.length; i += 2) args.set(Integer.parseInt(options[i]), options[i + 1]);
    List<String> cp = new ArrayList<>(List.of(System.getProperty("sample.classes")));
    cp.addAll(classPath);
    Path record = dir.resolve("natives.txt");
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
    command.addAll(jvmArgs);
    command.addAll(List.of("-Xbootclasspath/a:" + System.getProperty("agent.jar") + ":" + System.getProperty("agent.sdk.jar") + ":" + frames,
        "--patch-module", "java.base=" + System.getProperty("java.base.patch"),
        "-Dagent.natives.record=" + record,
        "-javaagent:" + System.getProperty("agent.host.jar") + "=" + String.join(",", args),
        "-cp", String.join(File.pathSeparator, cp), mainClass));
    Process p = new ProcessBuilder(command).redirectError(dir.resolve("err").toFile()).redirectOutput(dir.resolve("out").toFile()).start();
    int exit = p.waitFor();
    return new AgentRun(exit, Files.readString(dir.resolve("out")), Files.readString(dir.resolve("err")), record);
  }
}

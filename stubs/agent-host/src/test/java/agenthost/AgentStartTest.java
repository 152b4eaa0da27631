package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The sample application in a child JVM under the agent: its classes come back rewritten and it still runs. */
class AgentStartTest {

  @Test
  void sampleRunsInstrumented(@TempDir Path dir) throws Exception {
    Path frames = Files.createDirectory(dir.resolve("frames"));
    String options = "," + frames + String.join("", Collections.nCopies(41, ","));
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-Xbootclasspath/a:" + System.getProperty("agent.jar") + ":" + System.getProperty("agent.sdk.jar") + ":" + frames,
        "--patch-module", "java.base=" + System.getProperty("java.base.patch"),
        "-javaagent:" + System.getProperty("agent.host.jar") + "=" + options,
        "-cp", System.getProperty("sample.classes"), "sample.App")
        .redirectError(dir.resolve("err").toFile()).redirectOutput(dir.resolve("out").toFile()).start();
    int exit = p.waitFor();
    String err = Files.readString(dir.resolve("err"));
    assertEquals(0, exit, err);
    assertEquals("caught bad input\n", Files.readString(dir.resolve("out")));
    assertTrue(err.contains("instrumented sample/App ") && err.contains("instrumented sample/Thrower "), err);
    assertTrue(Files.exists(frames.resolve("com/welbezo/bugtale/agent/runtime/hooks/v2/F2.class")));
  }
}

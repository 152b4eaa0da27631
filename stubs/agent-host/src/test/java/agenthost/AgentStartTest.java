package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The sample application in a child JVM under the agent: its classes come back rewritten and it still runs. */
class AgentStartTest {

  @Test
  void sampleRunsInstrumented(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.App", List.of());
    assertEquals(0, run.exit, run.err);
    assertEquals("caught bad input\n", run.out);
    assertTrue(run.err.contains("instrumented sample/App ") && run.err.contains("instrumented sample/Thrower "), run.err);
    assertTrue(Files.exists(dir.resolve("frames/com/welbezo/bugtale/agent/runtime/hooks/v2/F2.class")));
  }

  /** Prioritized entry points (argument 26) with a ']' before its '[' are dropped with a log line; the start goes on. */
  @Test
  void misorderedPrioritizedInfoDoesNotStopTheStart(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.App", List.of(), "26", "]a[");
    assertEquals(0, run.exit, run.err);
    assertEquals("caught bad input\n", run.out);
  }
}

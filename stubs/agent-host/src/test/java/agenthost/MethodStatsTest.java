package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 15 and 18: a targeted method's calls reach its context's metrics, a counted one's its ReqInvStats counter. */
class MethodStatsTest {

  /** The sample's three Checkout.process calls (the last one failing) under the host's setting; it ends normally. */
  static AgentRun checkout(Path dir, String setting, String sample, String... options) throws Exception {
    AgentRun run = AgentRun.run(dir, List.of(setting), "sample.addons." + sample, List.of(), options);
    assertEquals(0, run.exit, run.err);
    return run;
  }

  @Test
  void contextMethodIsCountedAndTimed(@TempDir Path dir) throws Exception {
    AgentRun run = checkout(dir, "-Dagent.contexts=sample/addons/Checkout.process(I)I", "Contexts");
    assertEquals("failed negative amount\ncalls 3 failures 1 timed 3\n", run.out);
    assertTrue(run.records().stream().anyMatch(line -> line.matches("MH\\.cctx\t\\d+\tsample/addons/Checkout#process#\\(I\\)I\t2048")),
        String.join("\n", run.records()));
  }

  @Test
  void countedMethodBumpsItsCounter(@TempDir Path dir) throws Exception {
    assertEquals("failed negative amount\ncounted 3\n",
        checkout(dir, "-Dagent.reqinv=sample/addons/Checkout.process(I)I=3", "Counted", "3", "com/welbezo/bugtale/agent").out);
  }
}

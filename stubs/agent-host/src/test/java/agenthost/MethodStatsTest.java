package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs 15 and 18: a targeted method's calls reach its context's metrics, a counted one's its ReqInvStats counter. */
class MethodStatsTest {

  @Test
  void countedMethodBumpsItsCounter(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, List.of("-Dagent.reqinv=sample/addons/Checkout.process(I)I=3"), "sample.addons.Counted",
        List.of(), "3", "com/welbezo/bugtale/agent");
    assertEquals(0, run.exit, run.err);
    assertEquals("failed negative amount\ncounted 3\n", run.out);
  }
}

package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 21: a deep stack is reported to the host (Frame.fFL2) unless its hash is banned (BST). */
class StackBanTest {

  @Test
  void bannedStackIsNotReported(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.natives.Banned", List.of());
    assertEquals(0, run.exit, run.err);
    assertEquals("1\n1\n2\n", run.out);
    assertTrue(run.records().stream().anyMatch(r -> r.startsWith("AgentLogger.jniLog\t1\tBST: Banned StackHash: ")));
  }
}

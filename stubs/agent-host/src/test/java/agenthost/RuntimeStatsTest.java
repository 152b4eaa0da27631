package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 21: deep stacks reach the host unless banned (BST); a thread that ends is reset (NativeAllocator). */
class RuntimeStatsTest {

  @Test
  void bannedStackIsNotReported(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.natives.Banned", List.of());
    // Reports after the first deep stack, while its hash is banned, and once it is unbanned.
    assertEquals(List.of("1", "1", "2"), run.out.lines().toList(), run.err);
    List<String> records = run.records();
    assertTrue(records.stream().anyMatch(r -> r.startsWith("AgentLogger.jniLog\t1\tBST: Banned StackHash: ")), records.toString());
  }

  @Test
  void endedThreadKeepsNoFrames(@TempDir Path dir) throws Exception {
    assertEquals("0 null\n", AgentRun.run(dir, "sample.natives.Dies", List.of()).out);
  }
}

package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 24: the agent's own log reaches the natives' record, and the native hash is the Java fallback's. */
class AgentLogHashTest {

  @Test
  void logLinesAndHashes(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.natives.LogHash", List.of());
    assertEquals(0, run.exit, run.err);
    List<String> records = run.records();
    assertTrue(records.stream().anyMatch(r -> r.startsWith("AgentLogger.jniLog\t1\tTT initialized: ")), records.toString());
    assertTrue(records.contains("AgentLogger.jniLog\t2\tsample\\tlog, 7\tfalse"), records.toString());
    List<String> lines = run.out.lines().toList();
    assertEquals(5, lines.size(), run.out);
    for (String line : lines) {
      String[] f = line.split(" ");
      assertEquals(f[f.length - 2], f[f.length - 1], line);
    }
    assertTrue(records.contains("UniversalHasher.jniHash\ta/B.run()V"), records.toString());
  }
}

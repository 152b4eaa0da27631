package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 20: the host's class scanning (handler lines, finally ranges, runtime parser) on a sample's own methods. */
class ClassScanTest {

  @Test
  void handlersFinallyRangesAndInstructionIndex(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.natives.Scan", List.of());
    assertEquals("swallow [5]\nuses []\nfinish [8, 14]\nparse 4 5\n", run.out, run.err);
  }
}

package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 9: a value put in the MDC of log4j 1 (MDC.put0) and logback (LogbackMDCAdapter.put, through slf4j) marks the
 * MDC's thread local in ThreadLocal.pki$: 2 for log4j, 1 for logback.
 */
class MdcPatchTest {

  @Test
  void log4j1(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.logs.Log4j1Main", List.of(System.getProperty("log4j.jar")));
    assertEquals(0, run.exit, run.err);
    assertTrue(run.out.contains("pki$ 2\n"), run.out);
  }

  @Test
  void logback(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.logs.LogbackMain", List.of(System.getProperty("logback.jars")));
    assertEquals(0, run.exit, run.err);
    assertTrue(run.out.contains("pki$ 1\n"), run.out);
  }
}

package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 7: an error logged through java.util.logging (Logger.log(LogRecord), also under jboss-logging) and log4j 1
 * (Category.forcedLog) reaches the log-message patch, which hands its text, its level score (XLLC.c) and the
 * throwable to the native XH.h. Argument 10 (dL) makes HS.aH take the first hit.
 */
class LogMessagePatchTest {

  private static final String XH_H = "XH.h\tfailed\t4\tjava.lang.IllegalStateException\tbad input";

  @Test
  void julLogRecord(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.logs.JulMain", List.of(), "10", "1");
    assertEquals(0, run.exit, run.err);
    assertTrue(run.records().contains(XH_H), run.records().toString());
  }

  @Test
  void log4j1ForcedLog(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.logs.Log4j1Main", List.of(System.getProperty("log4j.jar")), "10", "1");
    assertEquals(0, run.exit, run.err);
    assertTrue(run.records().contains(XH_H), run.records().toString());
  }
}

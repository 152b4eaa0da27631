package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 8: an error logged through log4j 1, log4j 2 and logback is buffered by the LogAdviceSet hooks (CH.l) and read
 * back at the thread's end through CH.r by the framework's bridge: kind, level, logger and message.
 */
class LogEventsTest {

  @Test
  void log4j1(@TempDir Path dir) throws Exception {
    assertEvent(AgentRun.run(dir, "sample.logs.Log4j1Main", List.of(System.getProperty("log4j.jar"))),
        "7 40000 sample.log4j1: failed");
  }

  @Test
  void log4j2(@TempDir Path dir) throws Exception {
    assertEvent(AgentRun.run(dir, "sample.logs.Log4j2Main", List.of(System.getProperty("log4j2.jars"))),
        "6 200 sample.log4j2: failed");
  }

  @Test
  void logback(@TempDir Path dir) throws Exception {
    assertEvent(AgentRun.run(dir, "sample.logs.LogbackMain", List.of(System.getProperty("logback.jars"))),
        "8 40000 sample.logback: failed");
  }

  /** Argument 15 (cMLL) is the lowest level score recorded: log4j 1's ERROR scores 4 (XLLC.c type 7), so 5 drops it. */
  @Test
  void eventBelowTheMinimumLevelIsNotRecorded(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.logs.Log4j1Main", List.of(System.getProperty("log4j.jar")), "15", "5");
    assertEquals(0, run.exit, run.err);
    assertFalse(run.err.contains("log event"), run.err);
  }

  private static void assertEvent(AgentRun run, String event) {
    assertEquals(0, run.exit, run.err);
    assertTrue(run.err.contains("[agent-host] CH.r 0 log event " + event + "\n"), run.err);
  }
}

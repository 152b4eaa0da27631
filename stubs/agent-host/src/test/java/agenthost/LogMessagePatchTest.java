package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 7: an error logged through java.util.logging (Logger.log(LogRecord), also under jboss-logging), log4j 1
 * (Category.forcedLog), log4j 2 (log4j-core's Logger.log and logMessage) and jboss-logmanager (Logger.logRaw)
 * reaches the log-message patch, which hands its text, its level score (XLLC.c) and the throwable to the native
 * XH.h; log4j 2's message and jboss-logmanager's record get the text back through XH.cpf. Argument 10 (dL) makes
 * HS.aH take the first hit.
 */
class LogMessagePatchTest {

  private static final String XH_H = "XH.h\tfailed\t4\tjava.lang.IllegalStateException\tbad input";

  @Test
  void julLogRecord(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.logs.JulMain", List.of(), "10", "1");
    assertEquals(0, run.exit, run.err);
    assertTrue(run.records().contains(XH_H), run.records().toString());
  }

  /** Without dL: log4j 1's first hit is the NoSuchMethodException the JDK throws and catches inside its reflection. */
  @Test
  void log4j1ForcedLog(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.logs.Log4j1Main", List.of(System.getProperty("log4j.jar")));
    assertEquals(0, run.exit, run.err);
    assertTrue(run.records().contains(XH_H), run.records().toString());
  }

  @Test
  void log4j2CoreLogger(@TempDir Path dir) throws Exception {
    assertTextWrittenBack(AgentRun.run(dir, "sample.logs.Log4j2Main", List.of(System.getProperty("log4j2.jars")), "10", "1"),
        "XH.cpf\tfailed\torg.apache.logging.log4j.message.ReusableSimpleMessage@");
  }

  /** A bridge's call goes to log4j-core's Logger.logMessage, patched on its own. */
  @Test
  void log4j2CoreLogMessage(@TempDir Path dir) throws Exception {
    assertTextWrittenBack(AgentRun.run(dir, "sample.logs.Log4j2BridgeMain", List.of(System.getProperty("log4j2.jars")), "10", "1"),
        "XH.cpf\tfailed\tfailed\tmessage\t");
  }

  /** With jboss-logmanager as the JUL LogManager, jboss-logging hands the record to its Logger.logRaw. */
  @Test
  void jbossLogManagerLogRaw(@TempDir Path dir) throws Exception {
    assertTextWrittenBack(AgentRun.run(dir, List.of("-Djava.util.logging.manager=org.jboss.logmanager.LogManager"),
        "sample.logs.JBossMain", List.of(System.getProperty("jboss.logging.jar"), System.getProperty("jboss.logmanager.jars")),
        "10", "1"), "XH.cpf\tfailed\torg.jboss.logmanager.ExtLogRecord@");
  }

  /** XH.h's text is written back into the message object's field (XH.cpf: text, object, field, descriptor). */
  private static void assertTextWrittenBack(AgentRun run, String cpf) throws Exception {
    assertEquals(0, run.exit, run.err);
    assertTrue(run.records().contains(XH_H), run.records().toString());
    assertTrue(run.records().stream().anyMatch(r -> r.startsWith(cpf)), run.records().toString());
  }
}

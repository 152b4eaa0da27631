package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 3, 4 and 6: exceptions thrown and caught reach the native EH.t, the unwind to a catch the native CH.c, a
 * thread's uncaught exception CH.c through Thread's handler; then the rules an exception passes before it is reported.
 */
class ExceptionsTest {

  @Test
  void thrownAndCaughtExceptionsReachEH(@TempDir Path dir) throws Exception {
    List<String> records = AgentRun.run(dir, "sample.exceptions.Caught", List.of()).records();
    // Thrown by the application (at its athrow), and made by the JVM (from the constructor of a system exception).
    assertTrue(records.contains("EH.t\tjava.lang.IllegalStateException\tnegative: -1\tfalse"), records::toString);
    assertTrue(records.contains("EH.t\tjava.lang.ArithmeticException\t/ by zero\ttrue"), records::toString);
  }

  /** Thrown inside a JDK class loaded before premain (retransformed by the host). */
  @Test
  void exceptionThrownInsideAJdkClassReachesEH(@TempDir Path dir) throws Exception {
    List<String> records = AgentRun.run(dir, "sample.exceptions.Jdk", List.of()).records();
    assertTrue(records.contains("EH.t\tjava.lang.NumberFormatException\tFor input string: \"abc\"\tfalse"), records::toString);
  }

  /** A system exception, reported from its constructor, is not handed on again at its throw: its catch reports it. */
  @Test
  void systemExceptionThrownByTheApplicationKeepsItsCatch(@TempDir Path dir) throws Exception {
    List<String> records = AgentRun.run(dir, "sample.exceptions.Jdk", List.of()).records();
    assertTrue(records.contains("CH.c\tjava.lang.UnsupportedOperationException\tthird\tfalse"), records::toString);
    assertFalse(records.contains("CH.c\tnull\ttrue"), records::toString);
  }

  @Test
  void unwindToACatchReportsCH(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.exceptions.Caught", List.of());
    assertTrue(run.records().contains("CH.c\tjava.lang.IllegalStateException\tnegative: -1\tfalse"), run.records()::toString);
  }

  @Test
  void uncaughtExceptionInAThreadReachesCH(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.exceptions.Uncaught", List.of());
    assertEquals("joined\n", run.out, run.err);
    assertTrue(run.records().contains("CH.c\tjava.lang.IllegalArgumentException\tlost in worker\tfalse"), run.records()::toString);
    assertFalse(run.records().contains("CH.c\tnull\ttrue"), run.records()::toString);
  }

  /** Repeats are throttled, a rethrow from a finally block is not reported again, Errors and ignored classes are not. */
  @Test
  void reportRules(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.exceptions.Rules", List.of(), "41", "sample/exceptions/Rules$Ignored");
    assertEquals(0, run.exit, run.err);
    List<String> reported = run.records().stream().filter(line -> line.startsWith("EH.t\t")).toList();
    assertEquals(List.of("EH.t\tjava.lang.IllegalStateException\tnegative: -2\tfalse",
        "EH.t\tjava.lang.IllegalArgumentException\tthrough finally\tfalse",
        "EH.t\tjava.lang.AssertionError\tan assertion\tfalse",
        "EH.t\tsample.exceptions.Rules$Kept\tkept\tfalse"), reported);
  }

  /** A catch in a JDK class (the launcher's, for a main class that isn't there) unwinds by the frame's serial. */
  @Test
  void catchInAJdkClassUnwinds(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.exceptions.Missing", List.of());
    assertEquals(1, run.exit, run.err);
    assertTrue(run.err.contains("Could not find or load main class sample.exceptions.Missing"), run.err);
    assertFalse(run.err.contains("cannot be cast"), run.err);
  }
}

package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Light mode (argument 39): the frames are int stacks the host gives each thread (Thread.iS$); a started thread's
 * exceptions, thrown and caught, reach EH.t and CH.c, and the JVM ends cleanly.
 */
class LightModeTest {

  @Test
  void exceptionsOfAStartedThreadReachEHAndCH(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.exceptions.Worker", List.of(), "39", "1");
    assertEquals(0, run.exit, run.err);
    assertEquals("caught negative: -1\ncaught / by zero\njoined\n", run.out, run.err);
    assertTrue(run.records().containsAll(List.of("EH.t\tjava.lang.IllegalStateException\tnegative: -1\tfalse",
        "CH.c\tjava.lang.IllegalStateException\tnegative: -1\tfalse",
        "EH.t\tjava.lang.ArithmeticException\t/ by zero\ttrue")), run.records()::toString);
  }
}

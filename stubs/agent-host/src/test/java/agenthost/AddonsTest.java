package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs 13 and 14: the New Relic and AppDynamics add-ons fire the agent's event, once per 5 s interval. */
class AddonsTest {

  static List<String> events(AgentRun run) throws Exception {
    assertEquals(0, run.exit, run.err);
    return run.records().stream().filter(line -> line.startsWith("AH.iH\t")).toList();
  }

  @Test
  void noticedErrorFiresTheNewRelicEvent(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.addons.NoticeError", List.of(System.getProperty("newrelic.api.jar")));
    assertEquals(List.of("AH.iH\ttakipi-internal-newrelic\ttakipi-internal-newrelic-client-id\tNew Relic Error\t"
        + "checkout failed\ttrue\tnull"), events(run));
    assertEquals("noticed\n", run.out);
  }

  @Test
  void snapshotStackFiresTheAppDynamicsEventForItsCaller(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.addons.Snapshot", List.of());
    assertEquals(List.of("AH.iH\ttakipi-internal-appd\ttakipi-internal-appd-client-id\tAppDynamics Snapshot\t"
        + "AppDynamics snapshot for Checkout.process(Line 42)\ttrue\tnull"), events(run));
    assertEquals("main\n", run.out);
  }

  @Test
  void overloadsWithoutMapForwardToTheMapOnes(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.addons.NoticeForms", List.of(System.getProperty("newrelic.api.jar")));
    String event = "AH.iH\ttakipi-internal-newrelic\ttakipi-internal-newrelic-client-id\tNew Relic Error\t";
    assertEquals(List.of(event + "first\ttrue\tnull", event + "IllegalStateException\ttrue\tnull"), events(run));
  }
}

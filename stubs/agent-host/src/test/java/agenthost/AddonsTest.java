package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 13 and 14: the New Relic and AppDynamics add-ons fire the agent's event, once per 5 s interval, and hand its
 * link on.
 */
class AddonsTest {

  static List<String> events(AgentRun run) throws Exception {
    assertEquals(0, run.exit, run.err);
    return run.records().stream().filter(line -> line.startsWith("AH.iH\t")).toList();
  }

  /** The add-on's API jar on the boot class path, where the agent looks for it. */
  static AgentRun runWith(Path dir, String jar, String mainClass) throws Exception {
    return AgentRun.run(dir, List.of("-Xbootclasspath/a:" + System.getProperty(jar)), mainClass, List.of());
  }

  /** The event's link (the host's answer) reaches New Relic's error as its MelveLio parameter. */
  @Test
  void noticedErrorFiresTheNewRelicEvent(@TempDir Path dir) throws Exception {
    AgentRun run = runWith(dir, "newrelic.api.jar", "sample.addons.NoticeError");
    assertEquals(List.of("AH.iH\ttakipi-internal-newrelic\ttakipi-internal-newrelic-client-id\tNew Relic Error\t"
        + "checkout failed\ttrue\tnull"), events(run));
    assertTrue(run.out.matches("noticeError \\[checkout failed, \\{MelveLio=http://127\\.0\\.0\\.1/\\S+, order=17\\}\\]\n"
        + "noticeError \\[java.lang.IllegalStateException: payment declined, null, false\\]\nnoticed\n"), run.out);
  }

  /** The event's link reaches the AppDynamics reporter as snapshot data. */
  @Test
  void snapshotStackFiresTheAppDynamicsEventForItsCaller(@TempDir Path dir) throws Exception {
    AgentRun run = runWith(dir, "appdynamics.api.jar", "sample.addons.Snapshot");
    assertEquals(List.of("AH.iH\ttakipi-internal-appd\ttakipi-internal-appd-client-id\tAppDynamics Snapshot\t"
        + "AppDynamics snapshot for Checkout.process(Line 42)\ttrue\tnull"), events(run));
    assertTrue(run.out.matches("snapshot data Bugtale ARC Link http://127\\.0\\.0\\.1/\\S+ \\[SNAPSHOTS, ANALYTICS\\]\nmain\n"),
        run.out);
  }

  @Test
  void overloadsWithoutMapForwardToTheMapOnes(@TempDir Path dir) throws Exception {
    AgentRun run = runWith(dir, "newrelic.api.jar", "sample.addons.NoticeForms");
    String event = "AH.iH\ttakipi-internal-newrelic\ttakipi-internal-newrelic-client-id\tNew Relic Error\t";
    assertEquals(List.of(event + "first\ttrue\tnull", event + "IllegalStateException\ttrue\tnull"), events(run));
  }
}

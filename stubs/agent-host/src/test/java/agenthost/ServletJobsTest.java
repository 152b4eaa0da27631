package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs 10 and 11 on served servlet containers: sendError reports (status 400 and up) and the deployment name. */
class ServletJobsTest {

  @Test
  void tomcatReportsErrorsNotRedirects(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.web.TomcatErrors", List.of(System.getProperty("tomcat.jar")));
    assertEquals(0, run.exit, run.err);
    assertEquals("status 404\n", run.out);
    assertEquals(List.of("RH.h\t404\tno such page"), records(run, "RH."));
  }

  @Test
  void jettyReportsTheErrorItSends(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.web.JettyErrors", List.of(System.getProperty("jetty.jars").split(",")));
    assertEquals(0, run.exit, run.err);
    assertEquals("status 503\n", run.out);
    assertEquals(List.of("RH.h\t503\tdown for maintenance"), records(run, "RH."));
  }

  @Test
  void deploymentNameFromTheManifestOnce(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.web.Webapp", List.of(System.getProperty("servlet.api.jar")));
    assertEquals(0, run.exit, run.err);
    assertEquals(List.of("RO.udn\tshop"), records(run, "RO."));
  }

  @Test
  void aDeploymentNameTheHostHasSparesTheManifest(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, List.of("-Dagent.deployment.name=shop"), "sample.web.Webapp",
        List.of(System.getProperty("servlet.api.jar")));
    assertEquals("initialized\n", run.out, run.err);
    assertEquals(List.of(), records(run, "RO."));
  }

  static List<String> records(AgentRun run, String prefix) throws Exception {
    return run.records().stream().filter(line -> line.startsWith(prefix)).toList();
  }
}

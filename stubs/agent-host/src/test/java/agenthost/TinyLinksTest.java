package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 19: the host hands a reported exception's hit a tiny key; the same exception thrown again later, not reported
 * again, carries the hit's tiny link (TKM.aEtl) under the host's URL prefix.
 */
class TinyLinksTest {

  @Test
  void repeatedExceptionCarriesItsTinyLink(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, List.of("-Dagent.tinylink.url=http://127.0.0.1:8080/links"), "sample.links.Links", List.of());
    assertEquals(0, run.exit, run.err);
    String[] lines = run.out.split("\n");
    assertEquals("out of stock", lines[0], run.out);
    assertTrue(lines[1].matches("out of stock \\[ http://127\\.0\\.0\\.1:8080/links/[A-Za-z0-9.-]+ \\]"), run.out);
  }

  /** No link with ETL off, nor without a service key (the link carries it). */
  @Test
  void noLinkWithoutEtlOrServiceKey(@TempDir Path dir) throws Exception {
    for (String setting : List.of("-Dagent.etl=false", "-Dagent.service.key=0")) {
      AgentRun run = AgentRun.run(dir.resolve(setting.substring(8, 13)), List.of(setting), "sample.links.Links", List.of());
      assertEquals("out of stock\nout of stock\n", run.out, setting + run.err);
    }
  }
}

package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 16 and 17: a timed method reports its slow call past its threshold; a mapped method reports its elapsed key. */
class TimingJobsTest {

  @Test
  void timedMethodReportsOnlyPastItsThreshold(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, List.of("-Dagent.wrap.natives=sample/web/Natives",
        "-Dagent.parallax=sample/web/Natives.slow()V=7:100,sample/web/Natives.quick()V=8:60000"), "sample.web.Natives", List.of());
    assertEquals(0, run.exit, run.err);
    assertTrue(run.out.startsWith("no library: ") && run.out.contains("tick"), run.out);
    assertTrue(run.records().contains("PANCC.a\tsample/web/Natives\tslow\t()V\t7"), run.records().toString());
    List<String> slow = ServletJobsTest.records(run, "PRLXH.");
    assertEquals(1, slow.size(), slow.toString());
    String[] fields = slow.get(0).split("\t");
    assertTrue(Long.parseLong(fields[1]) >= 100, slow.toString());
    assertEquals(List.of("PRLXH.h", "100", "7"), List.of(fields[0], fields[2], fields[3]));
  }

  @Test
  void mappedMethodReportsOnlyPastItsKey(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, List.of("-Dagent.mapping=sample/web/Mapped.slow()V=20,sample/web/Mapped.quick(I)I=1000"),
        "sample.web.Mapped", List.of());
    assertEquals(0, run.exit, run.err);
    assertEquals("quick 2\n", run.out);
    List<String> keys = ServletJobsTest.records(run, "CRH.");
    assertEquals(1, keys.size(), keys.toString());
    String[] fields = keys.get(0).split("\t");
    assertTrue(Long.parseLong(fields[1]) >= 20 && fields[2].equals("20"), keys.toString());
  }
}

package agenthost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 12: the agent's classes (Felix's bundle loader, through HookInjector) and the names under the target package
 * (any class loader, through TT's ClassForNameInjectingVisitor) come from the boot loader; other names don't.
 */
class LoaderVisibilityTest {

  @Test
  void agentClassesResolveThroughTheBootLoader(@TempDir Path dir) throws Exception {
    AgentRun run = AgentRun.run(dir, "sample.web.Loaders", List.of(System.getProperty("felix.jar")),
        "4", "com/welbezo/bugtale/agent/");
    assertEquals(0, run.exit, run.err);
    assertEquals("""
        com.welbezo.bugtale.agent.a.h.RO from boot
        java.lang.String failed NullPointerException
        com.welbezo.bugtale.agent.a.h.RO from boot
        java.lang.String failed ClassNotFoundException
        """, run.out);
  }
}

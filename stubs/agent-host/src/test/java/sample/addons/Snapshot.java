package sample.addons;

import com.appdynamics.apm.appagent.api.AgentDelegate;

import java.util.TreeSet;

/**
 * Job 14: reads a stack trace as the AppDynamics snapshot service does (its frame on top, then a JDK frame, then the
 * application's), twice within the add-on's 5 s interval, then once with no snapshot frame; the reporter prints the
 * snapshot data the agent adds.
 */
public class Snapshot {
  public static void main(String[] args) {
    // As the AppDynamics agent does, a reporter for the snapshot data (its scopes in their order).
    AgentDelegate.setMetricAndEventPublisher((key, value, scopes) ->
        System.out.println("snapshot data " + key + " " + value + " " + new TreeSet<>(scopes)));
    Throwable taken = new Throwable();
    taken.setStackTrace(new StackTraceElement[] {
        new StackTraceElement("com.singularity.ee.agent.appagent.services.snapshot.SnapshotService", "take", null, 10),
        new StackTraceElement("java.lang.Thread", "run", "Thread.java", 833),
        new StackTraceElement("sample.addons.Checkout", "process", "Checkout.java", 42)});
    taken.getStackTrace();
    taken.getStackTrace();
    System.out.println(new Throwable().getStackTrace()[0].getMethodName());
  }
}

package sample.addons;

import com.welbezo.bugtale.agent.a.CCU;
import com.welbezo.bugtale.agent.a.h.DH;
import com.welbezo.bugtale.agent.instrument2.AgentMetric;

import java.lang.reflect.Field;

/** Job 15: Checkout.process is a method context (-Dagent.contexts); prints its call and failure counts. */
public class Contexts {
  public static void main(String[] args) throws Exception {
    Checkout.run();
    System.out.println("calls " + metric("callsMetric")[0] + " failures " + metric("failuresMetric")[0]
        + " timed " + metric("totalTimeMetric")[1]);
  }

  static long[] metric(String name) throws Exception {
    Field field = DH.class.getDeclaredField(name);
    field.setAccessible(true);
    return ((AgentMetric) field.get(null)).get(CCU.gC(0));
  }
}

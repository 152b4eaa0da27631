package sample.addons;

import com.welbezo.bugtale.agent.stats.ReqInvStats;

/** Job 18: Checkout.process is counted as method 3 (-Dagent.reqinv); prints its counter. */
public class Counted {
  public static void main(String[] args) {
    Checkout.run();
    System.out.println("counted " + ReqInvStats.rSC3);
  }
}

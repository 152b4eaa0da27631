package sample.addons;

import com.newrelic.api.agent.NewRelic;

/** Job 13's forwarding overloads: an error without a message, reported once the 5 s interval has passed. */
public class NoticeForms {
  public static void main(String[] args) throws Exception {
    NewRelic.noticeError("first", false);
    Thread.sleep(5100);
    NewRelic.noticeError(new IllegalStateException(), true);
  }
}

package sample.addons;

import com.newrelic.api.agent.NewRelic;

import java.util.Map;

/** Job 13: reports two errors to the New Relic API, the second within the add-on's 5 s interval. */
public class NoticeError {
  public static void main(String[] args) {
    NewRelic.noticeError("checkout failed", Map.of("order", "17"));
    NewRelic.noticeError(new IllegalStateException("payment declined"));
    System.out.println("noticed");
  }
}

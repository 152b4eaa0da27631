package sample.addons;

import com.newrelic.api.agent.ErrorApi;
import com.newrelic.api.agent.NewRelic;
import sun.misc.Unsafe;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

/**
 * Job 13: reports two errors to the New Relic API, the second within the add-on's 5 s interval. As the New Relic agent
 * would, it takes the errors the API is handed (the API's own ErrorApi drops them) and prints them.
 */
public class NoticeError {
  public static void main(String[] args) throws Exception {
    takeErrors();
    NewRelic.noticeError("checkout failed", Map.of("order", "17"));
    NewRelic.noticeError(new IllegalStateException("payment declined"));
    System.out.println("noticed");
  }

  /** Puts a printing ErrorApi in place of the API's no-op one (NoOpAgent.ERROR_API, which getErrorApi returns). */
  static void takeErrors() throws Exception {
    NewRelic.getAgent();
    Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
    theUnsafe.setAccessible(true);
    Unsafe unsafe = (Unsafe) theUnsafe.get(null);
    Field api = Class.forName("com.newrelic.api.agent.NoOpAgent", true, ErrorApi.class.getClassLoader()).getDeclaredField("ERROR_API");
    unsafe.putObject(unsafe.staticFieldBase(api), unsafe.staticFieldOffset(api),
        Proxy.newProxyInstance(ErrorApi.class.getClassLoader(), new Class<?>[] {ErrorApi.class}, (proxy, method, a) -> {
          System.out.println(method.getName() + " " + Arrays.toString(a));
          return null;
        }));
  }
}

package sample.natives;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.UniversalHasher;

import java.lang.reflect.Method;

/**
 * Logs through the agent's LoggerUtil and hashes strings both ways: UniversalHasher.hash (its Java fallback, as eNC
 * is off) and its native jniHash. Prints "value hash nativeHash" per string.
 */
public class LogHash {
  public static void main(String[] args) throws Exception {
    LoggerUtil.warn("sample\tlog", 7);
    Method jniHash = UniversalHasher.class.getDeclaredMethod("jniHash", String.class);
    jniHash.setAccessible(true);
    for (String value : new String[] {"", "a/B.run()V", "sixteen-bytes-ab", "twenty-three characters", "caf\u00e9 \ud83d\ude00!"}) {
      System.out.println(value + " " + UniversalHasher.hash(value) + " " + jniHash.invoke(null, value));
    }
  }
}

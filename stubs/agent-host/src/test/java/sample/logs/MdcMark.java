package sample.logs;

import java.lang.reflect.Field;

/** Prints the agent's mark (ThreadLocal.pki$ of the patched java.base) on the thread local a framework's MDC keeps. */
final class MdcMark {
  static void print(Class<?> owner, Object instance, String field) throws Exception {
    Field f = owner.getDeclaredField(field);
    f.setAccessible(true);
    System.out.println("pki$ " + ThreadLocal.class.getField("pki$").getInt(f.get(instance)));
  }
}

package sample.heapless;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Jobs 1, 2 and 5: a method with locals, a catch and a finally. Its catch prints the frame chain the instrumented code
 * keeps on the thread (Thread.f$, linked through next): per frame its class, and the locals held in its fields.
 */
public class Main {
  static int parse(String text) {
    int tries = 1;
    String trimmed = text.trim();
    try {
      return Integer.parseInt(trimmed) * tries;
    } catch (NumberFormatException e) {
      System.out.println(frames());
      return -1;
    } finally {
      System.out.println("parsed " + trimmed);
    }
  }

  static String frames() {
    StringBuilder chain = new StringBuilder("frames");
    try {
      for (Object f = Thread.class.getField("f$").get(Thread.currentThread()); f != null;
           f = f.getClass().getField("next").get(f)) {
        chain.append(" [").append(f.getClass().getSimpleName());
        for (Field field : f.getClass().getDeclaredFields()) {
          Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(f);
          if (value instanceof String) chain.append(' ').append(field.getName()).append("=\"").append(value).append('"');
          else if (value instanceof Throwable || value instanceof Object[]) chain.append(' ').append(field.getName())
              .append('=').append(value.getClass().getSimpleName());
          else if (value instanceof Integer && (Integer) value != 0) chain.append(' ').append(field.getName()).append('=').append(value);
        }
        chain.append(']');
      }
    } catch (ReflectiveOperationException e) {
      chain.append(' ').append(e);
    }
    return chain.toString();
  }

  public static void main(String[] args) {
    System.out.println(parse(" 42 ") + " " + parse("x"));
  }
}

package sample.web;

/** Job 16: a timed call into a native method that has no library behind it. */
public class Natives {
  static native long tick();

  public static void main(String[] args) throws Exception {
    // What the guard ParallaxEmitter emits sets when a call with id 7 and a 10 ms threshold starts, 50 ms ago.
    Thread thread = Thread.currentThread();
    Thread.class.getField("prdc$").setInt(thread, 1);
    Thread.class.getField("prid$").setLong(thread, 7);
    Thread.class.getField("prth$").setLong(thread, 10);
    Thread.class.getField("prst$").setLong(thread, System.currentTimeMillis() - 50);
    call();
    // A call with id 8 and a one-minute threshold that has only just started stays under it.
    Thread.class.getField("prid$").setLong(thread, 8);
    Thread.class.getField("prth$").setLong(thread, 60_000);
    Thread.class.getField("prst$").setLong(thread, System.currentTimeMillis());
    call();
  }

  static void call() {
    try {
      tick();
    } catch (UnsatisfiedLinkError e) {
      System.out.println("no library: " + e.getMessage());
    }
  }
}

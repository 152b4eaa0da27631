package sample.web;

/** Job 16: timed calls into a native method that has no library behind it. */
public class Natives {
  static native long tick();

  public static void main(String[] args) throws Exception {
    slow();
    quick();
  }

  /** Timed by the host (id 7, 100 ms): runs past its threshold after the native call. */
  static void slow() throws InterruptedException {
    call();
    Thread.sleep(150);
  }

  /** Timed by the host (id 8, one minute): stays under it. */
  static void quick() {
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

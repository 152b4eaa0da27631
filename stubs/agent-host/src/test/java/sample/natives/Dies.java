package sample.natives;

/**
 * A thread that ends by an uncaught exception thrown three calls deep, so its frames are never exited; once it has
 * ended, prints its frame count and top frame (Thread.fLen$ and f$), which the host's reset at thread end clears.
 */
public class Dies {
  static void fail(int depth) {
    if (depth == 0) throw new IllegalStateException("worker ends");
    fail(depth - 1);
  }

  public static void main(String[] args) throws Exception {
    Thread worker = new Thread(() -> fail(3), "worker");
    worker.start();
    worker.join();
    System.out.println(Thread.class.getField("fLen$").get(worker) + " " + Thread.class.getField("f$").get(worker));
  }
}

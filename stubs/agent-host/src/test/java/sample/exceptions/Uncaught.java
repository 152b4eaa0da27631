package sample.exceptions;

/** A thread whose exception nothing catches: the thread's uncaught handler gets it. */
public class Uncaught {
  public static void main(String[] args) throws InterruptedException {
    Thread worker = new Thread(() -> {
      throw new IllegalArgumentException("lost in worker");
    }, "worker");
    worker.start();
    worker.join();
    System.out.println("joined");
  }
}

package sample.exceptions;

/** Runs Caught on a thread it starts, which throws and catches there, and waits for it. */
public class Worker {
  public static void main(String[] args) throws InterruptedException {
    Thread worker = new Thread(() -> Caught.main(args), "worker");
    worker.start();
    worker.join();
    System.out.println("joined");
  }
}

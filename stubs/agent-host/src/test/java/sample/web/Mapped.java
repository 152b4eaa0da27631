package sample.web;

/** Job 17: a slow method and a quick one, both mapped with a key. */
public class Mapped {
  static void slow() throws InterruptedException {
    Thread.sleep(40);
  }

  static int quick(int value) {
    return value + 1;
  }

  public static void main(String[] args) throws Exception {
    slow();
    System.out.println("quick " + quick(1));
  }
}

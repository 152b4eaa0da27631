package sample.addons;

/** The method jobs 15 and 18 target: it fails for a negative amount. */
public class Checkout {
  public int process(int amount) {
    if (amount < 0) {
      throw new IllegalArgumentException("negative amount");
    }
    return amount * 2;
  }

  /** Three calls, the last one failing. */
  static void run() {
    Checkout checkout = new Checkout();
    checkout.process(1);
    checkout.process(2);
    try {
      checkout.process(-1);
    } catch (IllegalArgumentException e) {
      System.out.println("failed " + e.getMessage());
    }
  }
}

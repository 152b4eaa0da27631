package sample.links;

/**
 * The same exception thrown from one place twice, two seconds apart: the first is reported to the host, which hands
 * its hit a tiny key; the second is not reported again and carries the hit's tiny link in its message.
 */
public class Links {
  public static void main(String[] args) throws Exception {
    for (int i = 0; i < 2; i++) {
      try {
        order();
      } catch (IllegalStateException e) {
        System.out.println(e.getMessage());
      }
      Thread.sleep(2100);
    }
  }

  static void order() {
    throw new IllegalStateException("out of stock");
  }
}

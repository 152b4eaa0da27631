package sample;

/** The sample application run under the agent: it throws an exception and catches it. */
public class App {
  public static void main(String[] args) {
    try {
      new Thrower().fail("bad input");
    } catch (IllegalStateException e) {
      System.out.println("caught " + e.getMessage());
    }
  }
}

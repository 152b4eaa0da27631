package sample.exceptions;

/**
 * The rules exceptions pass before they are reported: the same exception thrown twice from one place, one that passes
 * through a finally block and is thrown on, an Error and an AssertionError, and two of the same shape of which the
 * agent's options ignore one.
 */
public class Rules {
  public static void main(String[] args) {
    for (int i = 0; i < 2; i++) {
      try {
        Caught.check(-2);
      } catch (IllegalStateException e) {
        System.out.println("caught " + e.getMessage());
      }
    }
    try {
      try {
        throw new IllegalArgumentException("through finally");
      } finally {
        System.out.println("finally");
      }
    } catch (IllegalArgumentException e) {
      System.out.println("caught " + e.getMessage());
    }
    try {
      throw new Error("an error");
    } catch (Error e) {
      System.out.println("caught " + e.getMessage());
    }
    try {
      throw new AssertionError("an assertion");
    } catch (AssertionError e) {
      System.out.println("caught " + e.getMessage());
    }
    for (RuntimeException e : new RuntimeException[] {new Ignored(), new Kept()}) {
      try {
        throw e;
      } catch (RuntimeException caught) {
        System.out.println("caught " + caught.getMessage());
      }
    }
  }

  /** Named in the agent's ignored exceptions (option 41). */
  static class Ignored extends RuntimeException {
    Ignored() {
      super("ignored");
    }
  }

  static class Kept extends RuntimeException {
    Kept() {
      super("kept");
    }
  }
}

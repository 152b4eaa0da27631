package sample.exceptions;

/**
 * An exception thrown inside a JDK class loaded before the agent (Integer.parseInt), and a system exception (one whose
 * constructor the agent hooks) thrown by the application and caught by its caller.
 */
public class Jdk {
  public static void main(String[] args) {
    try {
      System.out.println(Integer.parseInt("abc"));
    } catch (NumberFormatException e) {
      System.out.println("caught " + e.getMessage());
    }
    try {
      third();
    } catch (UnsupportedOperationException e) {
      System.out.println("caught " + e.getMessage());
    }
  }

  static void third() {
    throw new UnsupportedOperationException("third");
  }
}

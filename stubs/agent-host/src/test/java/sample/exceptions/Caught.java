package sample.exceptions;

/** Throws and catches an exception, then catches one the JVM throws (a division by zero). */
public class Caught {
  public static void main(String[] args) {
    try {
      check(-1);
    } catch (IllegalStateException e) {
      System.out.println("caught " + e.getMessage());
    }
    try {
      System.out.println(10 / args.length);
    } catch (ArithmeticException e) {
      System.out.println("caught " + e.getMessage());
    }
  }

  static void check(int value) {
    if (value < 0) throw new IllegalStateException("negative: " + value);
  }
}

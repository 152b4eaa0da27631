package sample;

public class Thrower {
  void fail(String why) {
    throw new IllegalStateException(why);
  }
}

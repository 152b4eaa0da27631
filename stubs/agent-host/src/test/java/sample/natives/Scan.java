package sample.natives;

import com.welbezo.bugtale.agent.classscan.ClassScanner;
import com.welbezo.bugtale.agent.instrument.InstrumentRequest;
import com.welbezo.bugtale.agent.instrument.ParseResult;
import com.welbezo.bugtale.agent.instrument.RtClassParser;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Plays the host's class scanning on its own methods: the handler of a catch that drops its exception (swallow, by
 * bytecode offset) and of one that uses it (uses, by instruction index), the finally ranges of finish (instruction
 * indexes), and the runtime parser's instruction index of the second call to String.length in uses, with the
 * number of method hashes it collected (one per method).
 */
public class Scan {
  static int swallow(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  static int uses(String s) {
    try {
      return s.length() + s.trim().length();
    } catch (NullPointerException e) {
      return e.getMessage().length();
    }
  }

  static int finish(String s) {
    try {
      return s.length();
    } finally {
      System.out.print("");
    }
  }

  public static void main(String[] args) throws Exception {
    byte[] bytes;
    try (InputStream in = Scan.class.getResourceAsStream("Scan.class")) {
      bytes = in.readAllBytes();
    }
    System.out.println("swallow " + Arrays.toString(
        com.welbezo.bugtale.agent.instrument.ClassScanner.scanClass(bytes, "swallow", "(Ljava/lang/String;)I", false)));
    System.out.println("uses " + Arrays.toString(
        com.welbezo.bugtale.agent.instrument.ClassScanner.scanClass(bytes, "uses", "(Ljava/lang/String;)I", true)));
    System.out.println("finish " + Arrays.toString(ClassScanner.scan(bytes, "finish", "(Ljava/lang/String;)I", true)));
    InstrumentRequest request = new InstrumentRequest(Scan.class, "uses", "(Ljava/lang/String;)I",
        2, 0xb6, 0, 0, 0, 0, -1, false, 0, 0, true, null);
    request.addStringToPrimary("java/lang/String");
    request.addStringToPrimary("length");
    ParseResult result = RtClassParser.parse(request);
    System.out.println("parse " + result.originalInsnIndex + " " + result.methodsHashes.size());
  }
}

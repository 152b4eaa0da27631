package sample.natives;

import com.welbezo.bugtale.agent.codec.tvm.BST;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Recurses past the deep-stack threshold (128 frames) three times and prints how many deep-stack reports
 * (Frame.fFL2) the natives' record holds after each: before its stack hash is banned, while banned, and once
 * unbanned. The ban goes through BST.uSTTB as the host would on its list of banned stacks.
 */
public class Banned {
  static int down(int n) {
    return n == 0 ? 0 : 1 + down(n - 1);
  }

  static List<String> reports() throws Exception {
    return Files.readAllLines(Path.of(System.getProperty("agent.natives.record"))).stream()
        .filter(line -> line.startsWith("Frame.fFL2\t")).toList();
  }

  public static void main(String[] args) throws Exception {
    down(200);
    List<String> reports = reports();
    System.out.println(reports.size());
    long[] hash = {Long.parseLong(reports.get(0).split("\t")[2])};
    BST.uSTTB(hash, null, 5);
    down(200);
    System.out.println(reports().size());
    BST.uSTTB(null, hash, 0);
    down(200);
    System.out.println(reports().size());
  }
}

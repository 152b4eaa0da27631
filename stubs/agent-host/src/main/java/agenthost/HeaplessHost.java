// Stand-in for the native host's side of the out-of-process instrumenter (a/logging/HeaplessInstrumenter): given the
// instrumenter's pid and its work folder (its argument 6), it keeps <dir>/live fresh, writes each class file as an
// input record, sends SIGWINCH (kill -WINCH), reads each output record and writes the instrumented class file out.
// Usage: HeaplessHost <pid> <work dir> <out dir> <class file>... ; -Dheapless.flags=<six 0/1> sets the record's flag
// bytes (local, ignore cache, strip locals, print code, instrument exceptions, instrument class loader; default 100000).
package agenthost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class HeaplessHost {
  public static void main(String[] args) throws Exception {
    File dir = new File(args[1]);
    File live = new File(dir, "live");
    Thread touch = new Thread(() -> {
      while (true) {
        live.setLastModified(System.currentTimeMillis());
        try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
      }
    });
    touch.setDaemon(true);
    touch.start();
    File input = new File(dir, "input");
    File output = new File(dir, "output");
    while (!new File(dir, "ready").exists() || !output.isDirectory()) Thread.sleep(100);
    String flags = System.getProperty("heapless.flags", "100000");
    String[] names = new String[args.length - 3];
    for (int i = 3; i < args.length; i++) {
      byte[] bytes = Files.readAllBytes(Path.of(args[i]));
      String name = new com.welbezo.bugtale.agent.org.objectweb.asm.ClassReader(bytes).getClassName();
      names[i - 3] = name.replace('/', '.');
      File temp = new File(dir, names[i - 3] + ".in");
      try (DataOutputStream out = new DataOutputStream(new FileOutputStream(temp))) {
        out.writeInt(0); // hashBits (the tag; 0 = none)
        out.writeInt(i - 2); // the class id
        for (int k = 0; k < 8; k++) out.writeInt(0); // AodiKind.KIND_NINE - 1 aodi indexes
        out.writeInt(name.length());
        out.write(name.getBytes());
        for (int k = 0; k < 6; k++) out.writeByte(flags.charAt(k) - '0');
        out.writeInt(bytes.length);
        out.write(bytes);
      }
      Files.move(temp.toPath(), new File(input, names[i - 3]).toPath());
    }
    new ProcessBuilder("kill", "-WINCH", args[0]).inheritIO().start().waitFor();
    for (String name : names) {
      File result = new File(output, name);
      while (!result.exists()) Thread.sleep(100);
      readRecord(name, Files.readAllBytes(result.toPath()), new File(args[2]));
    }
  }

  /** Reads one output record (class bytes, frame table, 3 ints), writes the class file and prints what came. */
  static void readRecord(String name, byte[] record, File outDir) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    File classFile = new File(outDir, name.replace('.', '/') + ".class");
    classFile.getParentFile().mkdirs();
    Files.write(classFile.toPath(), bytes);
    System.out.println("class " + name + " " + bytes.length + " bytes");
    for (int frames = in.readInt(); frames > 0; frames--) {
      long index = in.readLong();
      int offset = in.readInt();
      String frame = readString(in);
      int scopeStart = in.readInt(), scopeEnd = in.readInt();
      int[] slots = new int[in.readInt()];
      for (int k = 0; k < slots.length; k++) slots[k] = in.readInt();
      String[] locals = new String[in.readInt()];
      for (int k = 0; k < locals.length; k++) locals[k] = readString(in);
      System.out.println("frame " + index + " " + offset + " " + frame + " scope " + scopeStart + "-" + scopeEnd
          + " slots " + Arrays.toString(slots) + " locals " + Arrays.toString(locals));
    }
    System.out.println("methodHandles " + in.readInt() + " localsDiscarded " + in.readInt() + " version " + in.readInt());
  }

  private static String readString(DataInputStream in) throws Exception {
    byte[] b = new byte[in.readInt()];
    in.readFully(b);
    return new String(b);
  }
}

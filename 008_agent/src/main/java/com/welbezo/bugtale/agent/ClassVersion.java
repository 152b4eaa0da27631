package com.welbezo.bugtale.agent;

/**
 * Class file version read from bytes 4-7 of a class file (minor, then major, big-endian).
 * Classes before Java 6 (major 50) carry no StackMapTable and are instrumented without locals.
 */
public class ClassVersion {
  private static final int JAVA_6 = 50;

  private final int majorVersion;
  private final int minorVersion;

  public ClassVersion(byte[] classBytes) {
    this.minorVersion = ((classBytes[4] & 0xFF) << 8) | (classBytes[5] & 0xFF);
    this.majorVersion = ((classBytes[6] & 0xFF) << 8) | (classBytes[7] & 0xFF);
  }

  public ClassVersion(int majorVersion) {
    this.majorVersion = majorVersion;
    this.minorVersion = 0;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public String getReadableVersion() {
    return majorVersion + "." + minorVersion;
  }

  public boolean shouldDiscardLocals() {
    return majorVersion < JAVA_6;
  }

  public boolean shouldGenerateFrames() {
    return majorVersion >= JAVA_6;
  }
}

package com.welbezo.common.util.checksum;

import com.welbezo.common.util.encoding.HexUtil;

import java.security.MessageDigest;

import org.objectweb.asm.ClassReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to compute a checksum (in the form of an MD5 hash) for a class's representation (i.e.
 * its bytecode). There are 2 options for the checksum.
 *
 * <p>
 * The first, "logical" version, reads the class with ASM and hashes its header, visible
 * annotations, and its fields and methods sorted by name and descriptor, leaving out details
 * such as jump targets and switch labels.
 *
 * <p>
 * The second, "physical" version, is a literal checksum of the bytecode.
 */
public abstract class ClassChecksumer {

  private static final String DIGEST_ALGORITHM = "MD5";

  private static final Logger logger = LoggerFactory.getLogger(ClassChecksumer.class);

  /**
   * Returns the MD5 of the class as hex text. Returns an empty string if the update step throws,
   * and checksumClass treats that empty string as failure.
   */
  public String checksum(String className, byte[] classBytes) {
    try {
      // A new digest is made on every call and the subclasses hold no fields, so the shared
      // singletons keep no state between calls.
      MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
      digest.reset();
      update(digest, classBytes);
      byte[] checksumBytes = digest.digest();
      String checksumHex = HexUtil.toHexString(checksumBytes);
      return checksumHex;
    } catch (Exception e) {
      logger.error(
          "Unable to CHK (" + getDebugName() + ") for: " + className + " (" + classBytes.length
              + " bytes).", e);
      return "";
    }
  }


  protected abstract void update(MessageDigest digest, byte[] classBytes);

  protected abstract String getDebugName();

  /**
   * Hashes the structure that ASM parses, so malformed class bytes end up in the empty-string
   * result.
   */
  private static class LogicalChecksummer extends ClassChecksumer {

    static final ClassChecksumer instance = new LogicalChecksummer();

    @Override
    protected void update(MessageDigest digest, byte[] classBytes) {
      ClassReader classReader = new ClassReader(classBytes);
      LogicalChecksumClassAdapter classAdapter = new LogicalChecksumClassAdapter(digest);
      classReader.accept(classAdapter, 0);
    }

    @Override
    protected String getDebugName() {
      return "LOG";
    }

  }

  private static class PhysicalChecksummer extends ClassChecksumer {

    static final ClassChecksumer instance = new PhysicalChecksummer();


    @Override
    protected void update(MessageDigest digest, byte[] classBytes) {
      digest.update(classBytes);
    }

    @Override
    protected String getDebugName() {
      return "PHY";
    }
  }

  /** Logical checksum, falling back to the physical one if the logical one fails. */
  public static String checksumClass(String className, byte[] classBytes) {
    // An empty result means the logical pass threw. The physical hash of the same bytes is used
    // instead, so a caller may get either kind for a given class.
    String checksum = LogicalChecksummer.instance.checksum(className, classBytes);
    if (checksum.isEmpty()) {
      checksum = physicalChecksumClass(className, classBytes);
    }
    return checksum;
  }

  public static String physicalChecksumClass(String className, byte[] classBytes) {
    return PhysicalChecksummer.instance.checksum(className, classBytes);
  }

}

/*
 * Computes 16-byte MD5 checksums of files, byte arrays, UTF-8 strings and protobuf messages, with
 * an optional nonce fed in ahead of the data. Every createChecksum path gets a new digest from
 * createDigest, adds its data and then finishes the digest. The static helpers build a new
 * nonce-bearing instance for each call. The shared plain instance has no nonce.
 */
package com.welbezo.common.util.checksum;

import com.google.protobuf.AbstractMessage;
import com.welbezo.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used to compute a checksum from a file or any set of bytes (e.g. text)
 * via an MD5 checksum.  If a nonce value is provided, it is used as a preface to any other
 * data that is checksumed.
 */
public class ChecksumCreator {

  private static final Logger logger = LoggerFactory.getLogger(ChecksumCreator.class);

  /**
   * Length in bytes of an MD5 result, which is what digest() returns here.
   */
  public static final int CHECKSUM_SIZE = 16;
  private static final String ALGORITHM = "MD5";
  private static final int CHECKSUM_BUFFER_SIZE = 4096;

  /**
   * A null nonce makes createDigest skip the prefix, so results equal the plain MD5 of the data.
   */
  private static final ChecksumCreator plainInstance = new ChecksumCreator(null);

  private final byte[] nonce;

  public static ChecksumCreator getPlainInstance() {
    return plainInstance;
  }

  private ChecksumCreator(byte[] nonce) {
    this.nonce = nonce;
  }

  /**
   * Feeds the file into the caller's digest. On any exception it logs and returns false, and the
   * digest may already hold part of the file.
   */
  public boolean updateDigest(MessageDigest digest, File file) {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      byte[] buffer = new byte[CHECKSUM_BUFFER_SIZE];
      int bytesRead = 0;
      while ((bytesRead = fis.read(buffer)) != -1) {
        // Only bytesRead bytes are added, because the last read can fill part of the buffer; a
        // 5000-byte file gives 4096 and then 904.
        digest.update(buffer, 0, bytesRead);
      }
      return true;
    } catch (Exception e) {
      logger.error("Failed update with file " + file, e);
      return false;
    } finally {
      IOUtil.closeQuietly(fis);
    }
  }

  public byte[] createChecksum(File file) {
    MessageDigest digest = createDigest();
    // A partly read file throws instead of yielding a checksum.
    if (!updateDigest(digest, file)) {
      throw new IllegalStateException("Failed to read file " + file);
    }
    return digest.digest();
  }

  public byte[] createChecksum(byte[] bytes) {
    MessageDigest digest = createDigest();
    digest.update(bytes);
    return digest.digest();
  }

  public byte[] createChecksum(String str) {
    try {
      return createChecksum(str.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public byte[] createChecksum(AbstractMessage message) {
    return createChecksum(message.toByteArray());
  }

  /**
   * Each call returns a new digest already holding the nonce, so later updates always follow it.
   */
  public MessageDigest createDigest() {
    MessageDigest result = null;
    try {
      result = MessageDigest.getInstance(ALGORITHM);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    result.reset();
    if (nonce != null) {
      result.update(nonce);
    }
    return result;
  }

  /**
   * A null nonce throws NullPointerException at getBytes.
   */
  public static ChecksumCreator create(String nonce) {
    return new ChecksumCreator(nonce.getBytes());
  }

  public static byte[] createChecksum(String nonce, File file) {
    return create(nonce).createChecksum(file);
  }

  public static byte[] createChecksum(String nonce, byte[] bytes) {
    return create(nonce).createChecksum(bytes);
  }

  public static byte[] createChecksum(String nonce, String str) {
    return create(nonce).createChecksum(str);
  }

  public static byte[] createChecksum(String nonce, AbstractMessage message) {
    return create(nonce).createChecksum(message);
  }

}

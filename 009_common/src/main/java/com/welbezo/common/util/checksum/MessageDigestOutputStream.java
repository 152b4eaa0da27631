package com.welbezo.common.util.checksum;

import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * An OutputStream that feeds every byte written to it into a digest and keeps nothing.
 */
public class MessageDigestOutputStream extends OutputStream {

  private final MessageDigest digest;

  public MessageDigestOutputStream(MessageDigest digest) {
    this.digest = digest;
  }

  @Override
  public void write(int b) {
    digest.update((byte) b);
  }

  @Override
  public void write(byte[] b, int off, int len) {
    digest.update(b, off, len);
  }
}

package com.welbezo.bugtale.agent.runtime.info;

/**
 * Attachment of a native-wrapping transform: the prefix given to each native method that gets a
 * Java wrapper under its original name.
 */
public class NPI {
  private final String nativeWrapperPrefix;

  public NPI(String nativeWrapperPrefix) {
    this.nativeWrapperPrefix = nativeWrapperPrefix;
  }

  public String gNWP() {
    return nativeWrapperPrefix;
  }
}

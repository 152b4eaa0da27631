package com.welbezo.common.util;

import com.welbezo.common.util.string.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetAddress;

/**
 * Host facts. Taken from the agent's PlatformUtil (host name part).
 */
public class PlatformUtil {
  private static final Logger logger = LoggerFactory.getLogger(PlatformUtil.class);

  private static String hostName = null;

  public static String getHostName() {
    // Resolved lazily and without locking, so concurrent first calls may each resolve it.
    if (hostName == null) {
      hostName = StringUtil.safeString(resolveHostName());
    }

    return hostName;
  }

  private static String resolveHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception ex) {
      logger.warn("PlatformUtil: unable to initialize hostname", ex);
    }

    return null;
  }
}

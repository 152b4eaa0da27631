/*
 * Runnable that, on each run, asks the hybrid connection tracker whether a ping or a version check
 * is due and, if either is, builds a storage client from the current hybrid storage settings and
 * performs only the due checks. It then publishes a diagnostics report, feeding in the value
 * stored from the previous publish. The two stages are wrapped separately, so a failing
 * connectivity check still lets the report go out.
 */
package com.welbezo.bugtale.service.storage.hybrid;

import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.common.messages.StorageProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hybrid storage status task (implements ping and publishing diagnostics to storage server).
 */
public class HybridStorageStatusTask implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(HybridStorageStatusTask.class);

  private final ServiceFace serviceFace;

  /**
   * Result of the last publish call, passed back into the next one; it starts at 0. Volatile, so a
   * run on another thread sees the last stored value.
   */
  private volatile long lastPublishedReport;


  public HybridStorageStatusTask(ServiceFace serviceFace) {
    this.serviceFace = serviceFace;
  }


  @Override
  public void run() {
    try {
      HybridConnectionTracker hybridConnectionTracker = serviceFace.getHybridConnectionTracker();
      boolean pingNeeded = hybridConnectionTracker.isPingCheckNeeded();
      boolean versionCheckNeeded = hybridConnectionTracker.isVersionCheckNeeded();
      // Settings are read and a client is created only when at least one check is due.
      if (pingNeeded || versionCheckNeeded) {
        StorageProto.PStorageSettings storageSettings = serviceFace.getStorageSettings();
        StorageProto.PHybridStorageSettings hybridStorageSettings =
            storageSettings.getHybridStorageSettings();
        HybridStorageClient hybridStorageClient = HybridStorageClient.create(hybridStorageSettings,
            hybridConnectionTracker);
        if (pingNeeded) {
          hybridStorageClient.ping();
        }
        if (versionCheckNeeded) {
          hybridStorageClient.getStorageVersion();
        }
      }
    } catch (Throwable t) {
      // Logging is guarded as well, so no Throwable leaves this block and the diagnostics step
      // below still runs.
      try {
        logger.error("Error checking storage server connectivity.", t);
      } catch (Throwable ig) {
        // SWALLOW
      }
    }

    try {
      lastPublishedReport = HybridStorageDiagnosticsHandler.publishDiagnosticsReport(serviceFace,
          lastPublishedReport);
    } catch (Throwable t) {
      try {
        logger.error("Error sending storage server diagnostics report.", t);
      } catch (Throwable ig) {
        // SWALLOW
      }
    }
  }

}

/*
 * Decides whether a storage diagnostics report is due and, if it is, pings the hybrid storage
 * server, asks for its machine status and sends both to the backend. The class keeps no report
 * state. The caller passes in the time of the last published report and must keep the returned
 * value. That value is the current time after a successful send and the passed-in time in every
 * other case. Diagnostics must be enabled in the storage settings and the publish interval must
 * have passed. A failure while collecting or sending is logged and leaves the time unchanged, so
 * the next call tries again.
 */
package com.welbezo.bugtale.service.storage.hybrid;

import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.messages.StorageProto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HybridStorageDiagnosticsHandler {

    private static final Logger logger = LoggerFactory.getLogger(
            HybridStorageDiagnosticsHandler.class);

    private static final long ONE_MINUTE_IN_MILLI = 60_000L;

    public static long publishDiagnosticsReport(
            ServiceFace serviceFace,
            long lastPublishedReport) {
        // Make sure we should send diagnostics.
        if (!shouldSendDiagnostics(serviceFace)) {
            return lastPublishedReport;
        }

        // Make sure we are due to create (and publish) a new report.
        if (!isReportPublishDue(serviceFace, lastPublishedReport)) {
            return lastPublishedReport;
        }

        try {
            // Collect diagnostics from the storage server and send the report.
            logger.info("Collecting storage server diagnostics...");
            ServiceProto.PStorageDiagnostics storageDiagnostics = getStorageDiagnostics(serviceFace);
            ServiceServletProto.PStorageDiagnosticsRequest storageDiagnosticsRequest =
                    ServiceServletProto.PStorageDiagnosticsRequest
                    .newBuilder()
                    .setServiceId(serviceFace.getServiceId())
                    .setStorageDiagnostics(storageDiagnostics)
                    .build();
            BackendInterface.get().reportStorageDiagnostics(storageDiagnosticsRequest);

            logger.info("Storage server diagnostics report sent successfully.");
            // The new timestamp is taken only after reportStorageDiagnostics returns, so a send
            // that throws does not count as published.
            return System.currentTimeMillis();
        } catch (Exception e) {
            logger.error("Error collecting storage server diagnostics.", e);
        }

        return lastPublishedReport;
    }

    private static boolean shouldSendDiagnostics(ServiceFace serviceFace) {
        StorageProto.PStorageSettings storageSettings = serviceFace.getStorageSettings();
        return storageSettings.getStorageDiagnosticsEnabled();
    }

    private static boolean isReportPublishDue(ServiceFace serviceFace, long lastPublishedReport) {
        // Check how long should pass between published reports.
        int publishIntervalMinutes = serviceFace.getStorageSettings()
                .getStorageDiagnosticsPublishInterval();

        // A 0 interval value means reports are not published.
        if (publishIntervalMinutes == 0) {
            return false;
        }

        // Check if due time was reached for publishing the next report.
        long minNextPublishReport = lastPublishedReport + publishIntervalMinutes * ONE_MINUTE_IN_MILLI;
        return minNextPublishReport < System.currentTimeMillis();
    }

    private static ServiceProto.PStorageDiagnostics getStorageDiagnostics(ServiceFace serviceFace) {
        ServiceProto.PStorageDiagnostics.Builder messageBuilder = ServiceProto.PStorageDiagnostics.newBuilder();

        StorageProto.PStorageSettings storageSettings = serviceFace.getStorageSettings();
        StorageProto.PHybridStorageSettings hybridStorageSettings = storageSettings.getHybridStorageSettings();
        // A new client is built for each report, but it uses the service's shared tracker, so a
        // successful ping or status call also refreshes that tracker's connection time.
        HybridStorageClient hybridStorageClient = HybridStorageClient.create(hybridStorageSettings,
                serviceFace.getHybridConnectionTracker());

        // Perform a ping query.
        boolean pingAnswered = hybridStorageClient.ping();
        messageBuilder.setPingResult(ServiceProto.PStoragePingResult.newBuilder()
                .setPingAnswered(pingAnswered)
                .build());

        // Machine status is queried only after an answered ping; a null status leaves the field
        // unset instead of failing the report.
        if (pingAnswered) {
            // Query for machine status.
            ServiceProto.PStorageMachineStatus machineStatus = hybridStorageClient.getMachineStatus();
            if (machineStatus != null) {
                messageBuilder.setMachineStatus(machineStatus);
            }
        }

        return messageBuilder.build();
    }
}

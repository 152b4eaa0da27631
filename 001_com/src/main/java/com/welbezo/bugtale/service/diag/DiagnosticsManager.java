/*
 * Builds a text diagnostics report for the daemon and uploads it to a URL signed by the backend.
 * reportDaemonDiagnostics runs two phases. First, fillDaemonDiagnostics writes the sections the
 * request selects into one PrintWriter, around the native free text already in the partial report.
 * Then uploadDaemonDiagnostics has the backend sign a storage key built from the request's prefix,
 * the service id, the report timestamp and the daemon UUID, and PUTs the UTF-8 text to that URL.
 * Each optional section is guarded on its own, so a failing section leaves an error marker instead
 * of aborting the report. The class is a lazily created singleton with no mutable state.
 */
package com.welbezo.bugtale.service.diag;

import com.welbezo.bugtale.service.manager.IOManager;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.log.LogManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.common.messages.ServiceProto;
import com.welbezo.common.messages.ServicePushProto;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.profiling.ProfilingInterface;
import com.welbezo.common.profiling.ProfilingPrintWriterInterface;
import com.welbezo.common.util.string.StringUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagnosticsManager {
    /**
     * Filled with service id, report timestamp and daemon UUID; for example, service S1, timestamp
     * 42 and UUID U give daemon-diag-S1-42-U.
     */
    private static final String DAEMON_DIAG_OUTPUT_FILE_TEMPLATE = "daemon-diag-%s-%d-%s";

    private static volatile DiagnosticsManager instance;

    public static DiagnosticsManager getInstance() {
        if (instance == null) {
            synchronized (DiagnosticsManager.class) {
                if (instance == null) {
                    instance = new DiagnosticsManager();
                }
            }
        }
        return instance;
    }

    private final Logger logger = LoggerFactory.getLogger(DiagnosticsManager.class);

    private DiagnosticsManager() {
    }

    /**
     * Returns true only when both filling and uploading succeed; each failure is logged and
     * returned as false rather than thrown. The success log shows the unsigned storage key, not
     * the signed URL.
     */
    public boolean reportDaemonDiagnostics(
        final ServicePushProto.PReportDaemonDiagnostics rddRequest,
        final ServiceProto.PDaemonDiagnostics partialDaemonDiag)
    {
        // Fill.
        final ServiceProto.PDaemonDiagnostics daemonDiag;
        try {
            daemonDiag = fillDaemonDiagnostics(rddRequest, partialDaemonDiag);
        } catch (final Exception e) {
            logger.error("Error filling collector diagnostics report.", e);
            return false;
        }

        // Upload.
        final String uploadUrlTarget;
        try {
            uploadUrlTarget = uploadDaemonDiagnostics(rddRequest, daemonDiag);
            if (uploadUrlTarget == null) {
                logger.error("Error finalizing collector diagnostics report (missing target URL).");
                return false;
            }

        } catch (final Exception e) {
            logger.error("Error finalizing collector diagnostics report.", e);
            return false;
        }

        LogManager.getBackendLogger().log(
            "Collector diagnostics report done: " + uploadUrlTarget,
            2,
            logger);

        return true;
    }

    /**
     * Section order is service info, the native free text, then Java threads, log tail and service
     * profiling when the request asks for them. All other fields of partialDaemonDiag are kept;
     * only its free text is replaced by the assembled text.
     */
    private ServiceProto.PDaemonDiagnostics fillDaemonDiagnostics(
        final ServicePushProto.PReportDaemonDiagnostics rddRequest,
        final ServiceProto.PDaemonDiagnostics partialDaemonDiag)
    {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);

        try {
            fillServiceInfo(pw);
        } catch (final Exception e) {
            fillError(pw, "FSI", e);
        }

        // The native text is copied unchanged. Unlike the sections around it, this step is outside
        // any try, so an exception here fails the whole report.
        final String nativeFreeText = partialDaemonDiag.getFreeText();
        pw.print(nativeFreeText);
        pw.println();

        if (rddRequest.getIncludeJavaThreads()) {
            try {
                final int iterations = rddRequest.getJavaThreadDumpIterations();
                final int interval = rddRequest.getJavaThreadDumpInterval();
                fillJavaThreads(pw, iterations, interval);
            } catch (final Exception e) {
                fillError(pw, "FJT", e);
            }
        }

        if (rddRequest.getIncludeLogTail()) {
            try {
                final int tailSize = rddRequest.getLogTailSize();
                fillLogTail(pw, tailSize);
            } catch (final Exception e) {
                fillError(pw, "FLT", e);
            }
        }

        if (rddRequest.getIncludeServiceProfiling()) {
            try {
                fillServiceProfiling(pw);
            } catch (final Exception e) {
                fillError(pw, "FSP", e);
            }
        }

        pw.flush();

        final ServiceProto.PDaemonDiagnostics.Builder daemonDiagBuilder = partialDaemonDiag.toBuilder();
        daemonDiagBuilder.setFreeText(sw.toString());
        return daemonDiagBuilder.build();
    }

    private void fillServiceInfo(
        final PrintWriter pw)
    {
        fillSectionHeader(pw, "Service Info");

        pw.println("Date:         " + new Date());
        for (final String faceId : ServiceManager.getInstance().allFaceIds(true)) {
            pw.println("Service ID:   " + faceId );
        }
        pw.println("Service name: " + ServiceManager.getInstance().getServiceNameSafely());
        pw.println("Process ID:   " + ManagementFactory.getRuntimeMXBean().getName());

        // A failed local-host lookup prints one explanatory line in place of the host lines
        // instead of failing the section. If the first lookup succeeds and the second fails, the
        // address line has already been written.
        try {
            pw.println("Host address: " + InetAddress.getLocalHost().getHostAddress());
            pw.println("Host name:    " + InetAddress.getLocalHost().getHostName());
        } catch (final UnknownHostException e) {
            pw.println("Can't retrieve host information: " + e.getMessage());
        }

        pw.println();
    }

    /**
     * Profiling output goes through a PrintWriter-backed ProfilingInterface, so it lands in the
     * same report text as the other sections.
     */
    private void fillServiceProfiling(
        final PrintWriter pw)
    {
        fillSectionHeader(pw, "Service Profiling");

        final ProfilingInterface profInt = ProfilingPrintWriterInterface.wrap(pw);

        final ServiceProfilingLogger profilingLogger = new ServiceProfilingLogger(profInt);
        profilingLogger.log();
    }

    /**
     * The request's iteration count and interval are passed on to ThreadDumper without checks.
     */
    private void fillJavaThreads(
        final PrintWriter pw,
        final int iterations,
        final int interval)
    {
        fillSectionHeader(pw, "Java Threads");

        final ThreadDumper dumper = new ThreadDumper(pw);
        dumper.dumpJavaThreads(iterations, interval);
    }

    private void fillLogTail(
        final PrintWriter pw,
        final int tailSize)
    {
        fillSectionHeader(pw, "Log Tail");

        pw.println("Log tail of max " + tailSize + " lines:");
        pw.println();

        // A null tail becomes an error marker with no exception, under the same context code used
        // when this section throws.
        final String[] logTailLines = LogManager.getLogTail(tailSize);
        if (logTailLines == null) {
            fillError(pw, "FLT", null);
            return;
        }

        for (final String logTailLine : logTailLines) {
            pw.println(logTailLine);
        }
        pw.println();
    }

    private void fillSectionHeader(
        final PrintWriter pw,
        final String header)
    {
        // The middle line is 50 characters wide, like the border, when the header fits in 46
        // characters: 2 for the leading mark, 46 padded, 2 for the trailing mark.
        pw.println(
            "##################################################");
        pw.println(
            "# " + StringUtil.padRight(header, 46) + " #");
        pw.println(
            "##################################################");
        pw.println();
    }

    /**
     * Logs the message and writes one >>> marker line followed by a blank line. When e is null, no
     * exception class or message is appended.
     */
    private void fillError(
        final PrintWriter pw,
        final String context,
        final Throwable e)
    {
        final String msg = "Error during collector diagnostics collection" + " " + "(context: " + context + ").";

        if (e != null) {
            logger.error(msg, e);
            pw.println(">>> " + msg + " " + "(" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
            pw.println();

        } else {
            logger.error(msg);
            pw.println(">>> " + msg);
            pw.println();
        }
    }

    /**
     * Returns the unsigned key on success, or null when the backend returns no signed URL or
     * encoding fails. Exceptions from the signing call or the PUT propagate to
     * reportDaemonDiagnostics, which turns them into false.
     */
    private String uploadDaemonDiagnostics(
        final ServicePushProto.PReportDaemonDiagnostics rddRequest,
        final ServiceProto.PDaemonDiagnostics daemonDiag)
    {
        final String targetUrlPrefix = rddRequest.getTargetUrlPrefix();
        final long timestamp = daemonDiag.getTimestamp();
        final String uploadUrlTarget = getUploadTargetUrl(targetUrlPrefix, timestamp);

        // Sign URL.
        final ServiceServletProto.PBatchSignedUrlResult signedUrlResult;
        // Only one key is sent, so only the first result is used below.
        signedUrlResult =  BackendInterface.get().batchSignUrls(

            ServiceServletProto.PBatchSignedUrlRequest.newBuilder()
                .setServiceId(ServiceManager.getInstance().getMainServiceId())
                .addRequests(ServiceServletProto.PSignedUrlRequest.newBuilder()
                    .setKey(uploadUrlTarget)
                    .build())
                .build());

        if (signedUrlResult.getResultsCount() == 0) {
            logger.error("Error signing collector diagnostics URL: {} (empty response from backend).", uploadUrlTarget);
            return null;
        }

        // Upload.
        final byte[] freeTextBytes;
        final String freeText = daemonDiag.getFreeText();
        try {
            // getBytes with a charset name declares a checked UnsupportedEncodingException, hence
            // the try.
            freeTextBytes = freeText.getBytes("UTF-8");
        } catch (final Exception e) {
            logger.error("Error encoding collector diagnostics report.", e);
            return null;
        }

        IOManager.putBytes(
            signedUrlResult.getResults(0).getUrl(),
            freeTextBytes);

        return uploadUrlTarget;
    }

    /**
     * Plain concatenation, so the prefix must already end with any separator the key needs.
     */
    private String getUploadTargetUrl(
        final String targetUrlPrefix,
        final long timestamp)
    {
        final String serviceId = ServiceManager.getInstance().getMainServiceId();
        final String daemonUuid = ServiceManager.getInstance().getDaemonUuid();

        final String fileName = String.format(
            DAEMON_DIAG_OUTPUT_FILE_TEMPLATE,
            serviceId,
            timestamp,
            daemonUuid);

        return targetUrlPrefix + fileName;
    }
}

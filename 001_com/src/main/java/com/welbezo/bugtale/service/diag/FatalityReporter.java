/*
 * Builds an agent fatality report and hands its sending to the backend logger, without ever
 * throwing to the caller. The report message is filled with the service id, the agent's pid,
 * whichever component versions are known, the current time, the full text of the crash report file
 * and a system profile captured as text. The built message is then wrapped in a Runnable that is
 * given to the BackendLogger, which sends it through BackendInterface. Failures while building,
 * submitting or sending are each logged and swallowed.
 */
package com.welbezo.bugtale.service.diag;

import com.welbezo.bugtale.service.agent.AgentPid;
import com.welbezo.bugtale.service.manager.VersionManager;
import com.welbezo.bugtale.service.manager.log.BackendLogger;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.common.consts.GlobalConstants;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.profiling.ProfilingInterface;
import com.welbezo.common.profiling.ProfilingStringBuilderInterface;
import com.welbezo.common.versioning.TakipiVersion;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FatalityReporter {

    protected final Logger logger = LoggerFactory.getLogger(FatalityReporter.class);

    /**
     * Receives the send task as a Runnable through submit.
     */
    private final BackendLogger backendLogger;

    public FatalityReporter(final BackendLogger backendLogger) {
        this.backendLogger = backendLogger;
    }

    /**
     * The whole body sits in a catch of Throwable, so any failure ends in a log entry rather than
     * an exception.
     */
    public void reportFatality(final AgentPid agentPid, final String serviceId, final String crashReportPath) {
        try {
            logger.info("Reporting fatality (agent: {}; file: {}).", agentPid, crashReportPath);

            final ServiceServletProto.PAgentFatalityReport.Builder builder = ServiceServletProto.PAgentFatalityReport.newBuilder()
                .setServiceId(serviceId)
                .setAgentPid(agentPid.getPid());

            final TakipiVersion nativeVersion = VersionManager.getInstance().getNativeVersion();
            final TakipiVersion javaVersion = VersionManager.getInstance().getJavaVersion();
            final TakipiVersion bootstrapVersion = VersionManager.getInstance().getBootstrapVersion();

            // A version that VersionManager returns as null leaves that field unset, so the report
            // can still be built without it.
            if (nativeVersion != null) {
                builder.setNativeVersion(nativeVersion.toString());
            }
            if (javaVersion != null) {
                builder.setJavaVersion(javaVersion.toString());
            }
            if (bootstrapVersion != null) {
                builder.setBootstrapVersion(bootstrapVersion.toString());
            }

            builder.setTimestamp(System.currentTimeMillis());

            // Reads the whole file into memory; a missing or unreadable path throws here, and the
            // outer catch logs it, so no report is submitted.
            final String crashReport = FileUtils.readFileToString(
                new File(crashReportPath),
                GlobalConstants.DEFAULT_CHARSET);
            builder.setCrashReport(crashReport);

            // The profiling logger writes into sb through the wrapper, so log() must run before sb
            // is read.
            final StringBuilder sb = new StringBuilder();
            final ProfilingInterface profInt = ProfilingStringBuilderInterface.wrap(sb);
            final ServiceProfilingLogger profilingLogger = new ServiceProfilingLogger(profInt);
            profilingLogger.log();
            final String sysProfile = sb.toString();

            builder.setSystemProfile(sysProfile);

            // The message is built before submission, so the task captures one fixed request.
            final ServiceServletProto.PAgentFatalityReport request = builder.build();

            // Like send failures inside the task, a failed submission is logged.
            try {
                backendLogger.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A failed send is logged once here; the task does not retry it.
                            BackendInterface.get().reportFatality(request);

                            logger.info("Fatality report sent (agent: {}).", request.getAgentPid());

                        } catch (final Exception e) {
                            logger.error("Unable to send fatality report (agent: " + request.getAgentPid() + ").", e);
                        }
                    }
                });

            } catch (final Throwable e) {
                // Submission failures are logged.
                logger.error("Unable to submit fatality report (agent: " + request.getAgentPid() + ").", e);
            }

        } catch (final Throwable e) { // Swallow
            // Reached by failures in building, reading the file or profiling, before anything is
            // submitted.
            logger.error(
                "Unable to report fatality (agent: " + agentPid + "; file: " + crashReportPath + ").",
                e);
        }
    }
}

/*
 * Writes service log messages to a local SLF4J logger and also sends them to the backend. Each log
 * call writes locally at once. It then builds a PLogToBackendRequest and hands it to a single
 * worker thread whose queue holds at most 200 tasks, so the caller never waits on the network.
 * Send errors and rejections from a full or shut-down queue are dropped silently. The same
 * executor also runs tasks passed to submit, and shutdown stops it for both.
 */
package com.welbezo.bugtale.service.manager.log;

import com.google.common.base.Throwables;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.bugtale.service.manager.VersionManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.util.concurrent.TakipiThreadFactory;
import com.welbezo.common.util.string.StringUtil;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class BackendLogger {
    private static final int LTB_QUEUE_MAX_SIZE = 200;

    /**
     * With one thread and a bounded queue, tasks run one at a time in submission order; under the
     * default abort policy, a full queue makes submit throw RejectedExecutionException.
     */
    private final ThreadPoolExecutor logToBackendExecutor =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(LTB_QUEUE_MAX_SIZE),
                    TakipiThreadFactory.getThreadFactory("LTB", "T", true));

    public static BackendLogger create() {
        return new BackendLogger();
    }

    private BackendLogger() {
    }

    /**
     * The shorter overloads pass null for adminSubject and the throwable, and false for forceLog.
     */
    public void log(String message, int priority, Logger localLogger) {
        log(message, priority, localLogger, null, null);
    }

    public void log(String message, int priority, Logger localLogger, String adminSubject) {
        log(message, priority, localLogger, adminSubject, null);
    }

    public void log(String message, int priority, Logger localLogger, String adminSubject, Throwable t) {
        log(message, priority, localLogger, adminSubject, t, false);
    }

    /**
     * A null localLogger skips only the local write, and the message is still sent. The backend
     * level follows the same priority mapping, so priority 7, for example, is logged as info and
     * sent as LEVEL_INFO.
     */
    public void log(String message, int priority, Logger localLogger, String adminSubject, Throwable t, boolean forceLog) {
        if (localLogger != null) {


            // Priority: 1 = debug, 2 = info, 3 = warn, 4 = error; anything else is logged as info
            if (t != null) {
                switch (priority) {
                    // default is grouped with case 2, so out-of-range priorities fall through to
                    // info.
                    default:
                    case 2:
                        localLogger.info(message, t);
                        break;
                    case 1:
                        localLogger.debug(message, t);
                        break;
                    case 4:
                        localLogger.error(message, t);
                        break;
                    case 3:
                        localLogger.warn(message, t);
                        break;
                }
            } else {
                switch (priority) {
                    default:
                    case 2:
                        localLogger.info(message);
                        break;
                    case 1:
                        localLogger.debug(message);
                        break;
                    case 4:
                        localLogger.error(message);
                        break;
                    case 3:
                        localLogger.warn(message);
                        break;
                }
            }


        }

        ServiceServletProto.PLogToBackendMessageLevel level;

        switch (priority) {
            default:
            case 2:
                level = ServiceServletProto.PLogToBackendMessageLevel.LEVEL_INFO;
                break;
            case 1:
                level = ServiceServletProto.PLogToBackendMessageLevel.LEVEL_DEBUG;
                break;
            case 4:
                level = ServiceServletProto.PLogToBackendMessageLevel.LEVEL_ERROR;
                break;
            case 3:
                level = ServiceServletProto.PLogToBackendMessageLevel.LEVEL_WARN;
                break;
        }

        // The backend message carries only text and a level, so a throwable's full stack trace is
        // appended to the text; if rendering the trace itself throws, a fixed marker is sent
        // instead.
        String messageToSend;
        if (t == null) {
            messageToSend = message;
        } else {
            String stacktrace;
            try {
                stacktrace = Throwables.getStackTraceAsString(t);
            } catch (Throwable e) {
                stacktrace = "FAILED TO GET STACKTRACE";
            }

            messageToSend = message + ": " + stacktrace;
        }

        final ServiceServletProto.PLogToBackendRequest.Builder requestBuilder = ServiceServletProto.PLogToBackendRequest.newBuilder()
                .setServiceId(ServiceManager.getInstance().getMainServiceId())
                .addMessages(ServiceServletProto.PLogToBackendMessage.newBuilder().setMsg(messageToSend).setLevel(level).build());

        // Only messages with an admin subject carry versions, the JVM runtime name and daemon
        // identity; forceLog has an effect only here, as skipVersionCheck.
        if (adminSubject != null) {
            requestBuilder.setAdminSubject(adminSubject);
            String bootstrapVersion = StringUtil.safeToString(VersionManager.getInstance().getBootstrapVersion());
            String nativeVersion = StringUtil.safeToString(VersionManager.getInstance().getNativeVersion());
            String javaVersion = StringUtil.safeToString(VersionManager.getInstance().getJavaVersion());

            requestBuilder.setBsVersion(bootstrapVersion);
            requestBuilder.setNvVersion(nativeVersion);
            requestBuilder.setSiVersion(javaVersion);
            requestBuilder.setSkipVersionCheck(forceLog);
            requestBuilder.setDaemonExtendedPid(StringUtil.safeToString(ManagementFactory.getRuntimeMXBean().getName()));
            requestBuilder.setDaemonUuid(ServiceManager.getInstance().getDaemonUuid());
            requestBuilder.setDaemonUniqueHash(ServiceManager.getInstance().getDaemonUniqueHash());
        }

        // The request is built on the caller's thread, so the worker only makes the network call;
        // a failed send is lost without retry.
        final ServiceServletProto.PLogToBackendRequest request = requestBuilder.build();
        try {
            logToBackendExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        BackendInterface.get().logToBackend(request);
                    } catch (Exception e) {
                        // ignored
                    }
                }
            });
        } catch (Throwable e) {
            //can be thrown if queue is full or if backendLogger is already shutdown
        }
    }

    /**
     * Shares the logging queue and thread, but unlike log, a rejection here reaches the caller.
     */
    public void submit(Runnable runnable) {
        logToBackendExecutor.submit(runnable);
    }

    /**
     * shutdownNow interrupts the running send and drops queued ones; later log calls are rejected
     * quietly, while submit would throw.
     */
    public void shutdown() {
        logToBackendExecutor.shutdownNow();
    }

}

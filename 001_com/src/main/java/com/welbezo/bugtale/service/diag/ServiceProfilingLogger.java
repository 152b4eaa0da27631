/*
 * Writes the full service profile to a ProfilingInterface between fixed start and end banners. The
 * same text can therefore go to a PrintWriter or a StringBuilder, depending on the wrapper the
 * caller passes. Sections come in a fixed order: system info, disk usage and the native service's
 * log lines, followed by running applications, settings, versions and the state of another
 * manager, all writing to the same interface. Nothing is caught here, so an exception from any
 * section ends the profile early and reaches the caller.
 */
package com.welbezo.bugtale.service.diag;

import com.welbezo.bugtale.service.intf.bridge.ServiceBridge;
import com.welbezo.bugtale.service.manager.SettingsManager;
import com.welbezo.bugtale.service.manager.VersionManager;
import com.welbezo.bugtale.service.manager.classpath.ApplicationsManager;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.messages.TandemProto;
import com.welbezo.common.profiling.ProfilingInterface;

public class ServiceProfilingLogger {
    private final ProfilingInterface profInt;

    public ServiceProfilingLogger(final ProfilingInterface profInt) {
        this.profInt = profInt;
    }

    public void log() {
        profInt.write("");
        profInt.write("***************  P R O F I L I N G  ***************");
        profInt.write("");
        logSystemInfo();
        logDiskUsage();
        logNativeServiceInfo();
        ApplicationsManager.getInstance().logRunningApplications(this.profInt);
        SettingsManager.getInstance().logSettings(this.profInt);
        VersionManager.getInstance().logVersions(this.profInt);
        ZeusManager.getInstance().logState(this.profInt);
        profInt.write("***********  E N D   P R O F I L I N G  ***********");
        profInt.write("");
    }

    private void logSystemInfo() {
        final SystemInfoLogger sysInfoLogger = new SystemInfoLogger(profInt);
        sysInfoLogger.log();
    }

    private void logDiskUsage() {
        final DiskUsageLogger diskUsageLogger = new DiskUsageLogger(profInt);
        diskUsageLogger.log();
    }

    /**
     * Each message in the native service's response is written as its own line, in response order.
     */
    private void logNativeServiceInfo() {
        final TandemProto.PNativeServiceLogResponse nativeServiceLogResponse = ServiceBridge.buildNativeServiceLog();

        for (final String logMessage : nativeServiceLogResponse.getLogMessageList()) {
            profInt.write(logMessage);
        }
    }
}

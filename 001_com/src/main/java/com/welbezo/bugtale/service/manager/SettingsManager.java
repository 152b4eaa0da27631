/*
 * Holds the latest settings that apply across all service faces, and writes them as a readable
 * report to a profiling output. It is a lazily created singleton; setSettings replaces the whole
 * settings message, and until that happens the report shows a placeholder. The report prints the
 * overhead and size limits once, then each face's agent flags, using "enabled" or "disabled"
 * except where a line has its own words.
 */
package com.welbezo.bugtale.service.manager;

import com.welbezo.common.messages.AppProto.PAgentSettings;
import com.welbezo.common.messages.AppProto.PServiceFaceSettings;
import com.welbezo.common.messages.AppProto.PServiceFacelessSettings;
import com.welbezo.common.profiling.ProfilingInterface;

public class SettingsManager {

    /**
     * Volatile so that double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile SettingsManager instance;

    /**
     * Starts as the protobuf default instance, which logSettings treats as meaning no settings
     * have arrived yet.
     */
    private volatile PServiceFacelessSettings settings = PServiceFacelessSettings.getDefaultInstance();

    public static SettingsManager getInstance() {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    instance = new SettingsManager();
                }
            }
        }

        return instance;
    }


    private SettingsManager() {}

    /**
     * Replaces the whole message at once; no merging with the earlier settings is done.
     */
    public void setSettings(final PServiceFacelessSettings settings) {
        this.settings = settings;
    }

    public PServiceFacelessSettings getSettings() {
        return settings;
    }

    public void logSettings(final ProfilingInterface profInt) {
        // Read into a local once, so a setSettings call during the report cannot mix two settings
        // objects in one output.
        final PServiceFacelessSettings serviceSettings = settings;

        profInt.write( "---------------  S E R V I C E    S E T T I N G S  ---------------");
        profInt.write("");

        // Compares by reference with the shared default instance: any settings object that was set
        // shows the full report even if its fields are all defaults, while setting the default
        // instance itself shows the placeholder again.
        if (serviceSettings != PServiceFacelessSettings.getDefaultInstance()) {
            logServiceSettings(profInt, serviceSettings);
        } else {
            profInt.write("[No settings yet]");
            profInt.write("");
        }
    }

    /**
     * Limits are written once for the whole service; then each face gets a header with its service
     * id, followed by its agent flags or a placeholder when the face has no agent settings.
     */
    private void logServiceSettings(final ProfilingInterface profInt, final PServiceFacelessSettings serviceSettings) {
        logOverheadLimits(profInt, serviceSettings);

        for (PServiceFaceSettings faceSettings : serviceSettings.getFacesList()) {
            profInt.write(faceSettings.getServiceId() + " Agent settings:");

            if ( faceSettings.hasAgentSettings() ) {
                logAgentSettings(profInt, faceSettings.getAgentSettings());
            } else {
                profInt.write("[No agent settings]");
                profInt.write("");
            }
        }
    }

    /**
     * Values are printed as stored in the message, with no unit conversion.
     */
    private void logOverheadLimits(final ProfilingInterface profInt, final PServiceFacelessSettings serviceSettings) {
        profInt.write("Overhead/limits:");
        profInt.write("\tMax CPU:                       " + serviceSettings.getMaxCpu());
        profInt.write("\tMax RAM:                       " + serviceSettings.getMaxRam());
        profInt.write("\tMax recording data cache size: " + serviceSettings.getMaxRecordingDataCacheSize());
        profInt.write("\tMax snapshot cache dir size:   " + serviceSettings.getMaxHitDataWorkDirSize());
        profInt.write("\tMax agent logs dir size:       " + serviceSettings.getMaxAgentsLogDirSize());
        profInt.write("\tMax snapshot data file size:   " + serviceSettings.getMaxHitDataFileSize());

        profInt.write("");
    }

    /**
     * Each flag becomes one aligned line; the last line prints the stack depth as a number instead
     * of a flag.
     */
    private void logAgentSettings(final ProfilingInterface profInt, final PAgentSettings agentSettings) {
        profInt.write(getBoolDescriptor("\tTransformations:         ", agentSettings.getTransformationsEnabled()));
        profInt.write(getBoolDescriptor("\tPrevent dynamic rexform: ", agentSettings.getPreventDynamicRexEnabled()));
        profInt.write(getBoolDescriptor("\tExtra rexform logs:      ", agentSettings.getExtraRestransformLogs()));
        // This flag uses its own words, "handle exception" or "return immediately", instead of
        // enabled/disabled.
        profInt.write(getBoolDescriptor("\tExceptions:              ", agentSettings.getHandlingExceptionCallbackEnabled(), "handle exception", "return immediately"));
        profInt.write(getBoolDescriptor("\tLog errors/warnings:     ", agentSettings.getXmenEnabled()));
        profInt.write(getBoolDescriptor("\tHTTP errors:             ", agentSettings.getRockyEnabled()));
        profInt.write(getBoolDescriptor("\tSDK events:              ", agentSettings.getApolloEnabled()));
        profInt.write(getBoolDescriptor("\tOne snapshot per event:  ", agentSettings.getOneHitPerRequest()));
        profInt.write(getBoolDescriptor("\tTLS/MDC capture:         ", agentSettings.getTlpkEnabled()));
        profInt.write(getBoolDescriptor("\tSync HTTP event chains:  ", agentSettings.getCyderEnabled()));
        profInt.write(getBoolDescriptor("\tFinally handling:        ", agentSettings.getHandlingFinallyEnabled()));
        profInt.write(getBoolDescriptor("\tPending hit:             ", agentSettings.getPendingHitEnabled()));
        profInt.write(getBoolDescriptor("\tLog tiny links:          ", agentSettings.getXmenTinyLinksEnabled()));
        profInt.write(getBoolDescriptor("\tMCT: Boomerang Patcher:  ", agentSettings.getBoomerangPatcherEnabled()));
        profInt.write(getBoolDescriptor("\tMCT: Two Face:           ", agentSettings.getTwoFaceEnabled()));
        profInt.write(getBoolDescriptor("\tMCT: Two Face Agent:     ", agentSettings.getTwoFaceAgentEnabled()));
        profInt.write("\tMax handled stack depth: " + agentSettings.getMaxStackDepth());

        profInt.write("");
    }

    /**
     * Shortcut for the common case where true reads "enabled" and false reads "disabled".
     */
    private String getBoolDescriptor(final String title, final boolean value) {
        return getBoolDescriptor(title, value, "enabled", "disabled");
    }

    private String getBoolDescriptor(final String title, final boolean value, final String trueString, final String falseString) {
        return title + (value ? trueString : falseString);
    }

}

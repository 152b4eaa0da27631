/*
 * Collects the service's three module versions: the Java version from ServiceVersion, a native
 * version parsed from a string passed in, and a bootstrap version read reflectively from a class
 * loaded by name. initializeVersions must run before the native and bootstrap versions are known;
 * either one that fails to parse or load stays null and is only logged. The versions are then
 * written to a profiling report or copied into a versions message.
 */
package com.welbezo.bugtale.service.manager;

import com.welbezo.bugtale.service.version.ServiceVersion;
import com.welbezo.common.messages.UtilProto.PTakipiVersions;
import com.welbezo.common.profiling.ProfilingInterface;
import com.welbezo.common.util.string.StringUtil;
import com.welbezo.common.versioning.TakipiVersion;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionManager {

    /**
     * Class and static no-argument method that are looked up by name to get the bootstrap version
     * string.
     */
    private static final String BOOTSTRAP_CLASS_NAME = "b.BS";
    private static final String BOOTSTRAP_VERSION_METHOD_NAME = "v";

    /**
     * Volatile so that double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile VersionManager instance;

    private final Logger logger = LoggerFactory.getLogger( VersionManager.class );

    /**
     * Both stay null until initializeVersions sets them, and stay null when their step fails.
     */
    private volatile TakipiVersion nativeVersion = null;
    private volatile TakipiVersion bootstrapVersion = null;

    public static VersionManager getInstance() {
        if (instance == null) {
            synchronized (VersionManager.class) {
                if (instance == null) {
                    instance = new VersionManager();
                }
            }
        }

        return instance;
    }


    public TakipiVersion getJavaVersion() {
        return ServiceVersion.javaVersion;
    }

    public TakipiVersion getNativeVersion() {
        return nativeVersion;
    }

    public TakipiVersion getBootstrapVersion() {
        return bootstrapVersion;
    }

    /**
     * Each version is handled in its own try, so a bad native string does not stop the bootstrap
     * lookup; the three versions are then logged, showing null for any that failed.
     */
    public void initializeVersions(final String nativeVersionStr) {
        // Parsing native version string
        try {
            nativeVersion = TakipiVersion.parse(nativeVersionStr);
        } catch (IllegalArgumentException e) {
            logger.error("Unable to parse the native-version string provided.", e);
        }

        try {
            final Class<?> bootstrapClazz = Class.forName(BOOTSTRAP_CLASS_NAME);
            final Method versionMethod = bootstrapClazz.getDeclaredMethod(BOOTSTRAP_VERSION_METHOD_NAME);
            // The method is invoked with a null target because it is static; a missing class,
            // missing method or a result that is not a String is caught below.
            final String bootstrapVersionStr =  (String) versionMethod.invoke(null);
            bootstrapVersion = TakipiVersion.parse(bootstrapVersionStr);
        } catch (Exception e) {
            logger.error("Unable to initialize bootstrap-version.", e);
        }

        logger.info("Collector version:");
        logger.info("  Bootstrap module: {}.", bootstrapVersion);
        logger.info("  Native modules: {}.", nativeVersion);
        logger.info("  Java modules: {}.", ServiceVersion.javaVersion);
    }

    public void logVersions(final ProfilingInterface profInt) {
        profInt.write( "---------------  S E R V I C E    V E R S I O N S  ---------------");
        profInt.write("");

        profInt.write("Service versions:");
        profInt.write("");
        // safeToString prints the text "null" for a version that is not known.
        profInt.write("\tSI: " + StringUtil.safeToString(ServiceVersion.javaVersion, "null"));
        profInt.write("\tNV: " + StringUtil.safeToString(nativeVersion, "null"));
        profInt.write("\tBS: " + StringUtil.safeToString(bootstrapVersion, "null"));
        profInt.write("");
    }

    /**
     * Copies each known version into the builder and builds it; unknown versions are left unset.
     */
    public PTakipiVersions getPTakipiVersions(PTakipiVersions.Builder builder) {
        if (ServiceVersion.javaVersion != null) {
            builder.setServiceJavaVersion(ServiceVersion.javaVersion.toString());
        }

        if (bootstrapVersion != null) {
            builder.setServiceBootstrapVersion(bootstrapVersion.toString());
        }
        // A native version already set by the caller is kept, so the locally parsed one is used
        // only as a fallback.
        if(!builder.hasServiceNativeVersion()) {
            if (nativeVersion != null) {
                builder.setServiceNativeVersion(nativeVersion.toString());
            }
        }

        return builder.build();
    }

}

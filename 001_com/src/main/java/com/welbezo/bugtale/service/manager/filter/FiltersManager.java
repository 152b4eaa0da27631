/*
 * Turns the filter settings received for a service into the filter settings message sent to
 * agents, and writes the voidlist pattern list to disk. updateFilters splits the include and
 * exclude filter strings and joins them again through FilterUtil, and copies the blacklist
 * platform filters, packages and classes unchanged. When the settings ask for it, updateFilters
 * first sends a sanitized blacklist to the backend. A failed sanitized upload or a failed voidlist
 * write is logged and swallowed, so neither one reaches the caller.
 */
package com.welbezo.bugtale.service.manager.filter;

import com.welbezo.bugtale.filters.FilterUtil;
import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.bugtale.service.sanitizer.BlacklistSanitizer;
import com.welbezo.bugtale.service.util.FileSystemUtil;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.messages.AppProto;
import com.welbezo.common.messages.FiltersProto;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FiltersManager {

    private static final String VOIDLIST_BASE_NAME = "voidlist";
    /**
     * The voidlist is stored as one serialized protobuf file in the resources folder, and each
     * persist call rewrites it in full.
     */
    private static final String VOIDLIST_FILE_NAME = VOIDLIST_BASE_NAME + ".proto.data";

    private static final Logger logger = LoggerFactory.getLogger(FiltersManager.class);

    /**
     * The include and exclude strings are split and then joined again rather than copied as they
     * are. The debug log takes the first case that matches, in order: in/ex filters come before
     * blacklist packages or classes, so the "BL filters set" message means no in/ex filters were
     * set. Included packages and included classes never change which message is logged.
     */
    public static AgentProto.PFilterSettings updateFilters(ServiceFace serviceFace, AppProto.PFiltersSettings filtersSettings) {
        String[] includeFilters = FilterUtil.splitFiltersO(filtersSettings.getEncryptedInFilters());
        String[] excludeFilters = FilterUtil.splitFiltersO(filtersSettings.getEncryptedExFilters());
        FiltersProto.PBlacklistFilters blacklistFilters = filtersSettings.getBlacklistFilters();
        // The sanitized upload runs before the result is built, and a failed upload does not
        // change the returned settings.
        if (filtersSettings.getSendSanitizedBlacklist()) {
            sendSanitizedBlacklist(serviceFace, blacklistFilters);
        }
        Collection<FiltersProto.PBlacklistPlatformFilter> blacklistFiltersInternal;
        blacklistFiltersInternal = blacklistFilters.getBlacklistFiltersList();
        Collection<String> blacklistPackages = blacklistFilters.getBlacklistPackagesList();
        Collection<String> includedPackages = blacklistFilters.getIncludedPackagesList();
        Collection<String> blacklistClasses = blacklistFilters.getBlacklistClassesList();
        Collection<String> includedClasses = blacklistFilters.getIncludedClassesList();
        if (includeFilters.length > 0 || excludeFilters.length > 0) {
            logger.debug("{} - In/ex filters set.", serviceFace.getServiceId());
        } else if (blacklistPackages.size() > 0 || blacklistClasses.size() > 0) {
            logger.debug("{} - BL filters set.", serviceFace.getServiceId());
        } else {
            logger.debug("{} - No filters set.", serviceFace.getServiceId());
        }
        return AgentProto.PFilterSettings.newBuilder()
                .setIncludeFilter(FilterUtil.joinFilters(includeFilters))
                .setExcludeFilter(FilterUtil.joinFilters(excludeFilters))
                .addAllBlacklistFilters(blacklistFiltersInternal)
                .addAllBlacklistPackages(blacklistPackages)
                .addAllIncludedPackages(includedPackages)
                .addAllBlacklistClasses(blacklistClasses)
                .addAllIncludedClasses(includedClasses)
                .build();
    }

    /**
     * A null result from the sanitizer skips the upload. Any Throwable thrown by the backend call,
     * errors included, is caught and logged, so the filter update still completes.
     */
    private static void sendSanitizedBlacklist(ServiceFace serviceFace, FiltersProto.PBlacklistFilters blacklistFilters) {
        FiltersProto.PSanitizedBlacklistFilters sanitizedBlacklist = BlacklistSanitizer.sanitizeBlacklist(serviceFace, blacklistFilters);
        if (sanitizedBlacklist == null) {
            logger.error("Sanitized blacklist not created.");
            return;
        }
        try {
            BackendInterface.get().serviceBlacklistFilters(sanitizedBlacklist);
        } catch (Throwable e) {
            logger.error("Unable to send sanitized blacklist to backend.", e);
        }
    }

    /**
     * Writes the whole serialized message; commons-io creates missing parent folders. A failure is
     * logged instead of thrown, so callers never see an exception from this method.
     */
    public static void persistVoidlist(FiltersProto.PVoidlistFilters voidlistFilters) {
        logger.info("Persisting voidlist: {} patterns (list of non-monitorable processes).", voidlistFilters.getPatternsCount());
        File file = new File(FileSystemUtil.getResourcesFolder(), VOIDLIST_FILE_NAME);
        try {
            FileUtils.writeByteArrayToFile(file, voidlistFilters.toByteArray());
        } catch (Exception e) {
            logger.error("Error persisting voidlist to {}.", file, e);
        }
    }
}

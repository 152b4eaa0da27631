/*
 * Decides which classpath locations hold source code. A location qualifies if it is a readable
 * directory with a source file anywhere beneath it, a jar with at least one source entry, or
 * itself a source file. A name counts as source when SourceCodeExtensionDetails knows its
 * extension as a language. filter hands each location to the directory or jar scanner, which
 * checks a Guava cache first and stores its answer after scanning. Jar entries are tied to the
 * file's last-modified time, while directory entries leave only by expiry or size eviction.
 */
package com.welbezo.bugtale.service.sourcecode;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.throttling.ThrottlingManager;
import com.welbezo.common.source.SourceCodeExtensionDetails;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.collections.LongBoolPair;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters classpath locations down to those containing source code, by scanning directories and jar files
 * for source files.
 * <p>Jar scan results are cached together with the file's last modified time to speed up consecutive lookups.</p>
 */
public class ClasspathSourceLocationFilter {

    private static final Logger logger = LoggerFactory.getLogger(ClasspathSourceLocationFilter.class);

    /**
     * Shared by both caches: an entry expires 120 minutes after it is written, and each cache
     * holds at most 1000 files before it starts evicting.
     */
    private static final int CONCURRENCY_LEVEL = 2;
    private static final long EXPIRATION_MINUTES = 120;
    private static final long MAXIMUM_SIZE = 1000;

    /**
     * Maps a jar to its last-modified time (first) and whether it contains source (second).
     */
    private final Cache<File, LongBoolPair> jarCache = CacheBuilder.newBuilder()
            .concurrencyLevel(CONCURRENCY_LEVEL)
            .expireAfterWrite(EXPIRATION_MINUTES, TimeUnit.MINUTES)
            .maximumSize(MAXIMUM_SIZE)
            .build();

    /**
     * Stores no timestamp, so a directory that later gains or loses source files keeps its cached
     * answer until the entry expires or is evicted.
     */
    private final Cache<File, Boolean> directoryCache = CacheBuilder.newBuilder()
            .concurrencyLevel(CONCURRENCY_LEVEL)
            .expireAfterWrite(EXPIRATION_MINUTES, TimeUnit.MINUTES)
            .maximumSize(MAXIMUM_SIZE)
            .build();


    public static ClasspathSourceLocationFilter create() {
        return new ClasspathSourceLocationFilter();
    }

    private ClasspathSourceLocationFilter() {
        // empty
    }

    /**
     * Filters client classpath locations.
     *
     * @param classpathLocations Client classpath locations (both source code and other locations).
     *
     * @return Only the locations that contain source code (a subset of the input locations).
     */
    public Set<String> filter(Set<String> classpathLocations) {
        Set<String> result = Sets.newHashSet();

        logger.info("Filtering {} potential attached source-code locations (file cache size: {}; directory cache size: {}).", classpathLocations.size(), jarCache.size(), directoryCache.size());

        for (String classpathLocation : classpathLocations) {
            try {
                File file = new File(classpathLocation);
                // Relative paths are resolved against the working directory, but the result set
                // still receives the original string, not the resolved path.
                if (!file.isAbsolute()) {
                    file = file.getCanonicalFile();
                }

                // A file with no parent, such as a filesystem root, is skipped without being
                // reported, and so is an unreadable location.
                if ((file.getParentFile() == null) || (!file.canRead())) {
                    continue;
                }

                if (file.isDirectory()) {
                    if (scanDirectoryForSource(file)) {
                        result.add(classpathLocation);
                    }
                } else if (JavaUtil.isProbablyJarFile(file)) {
                    if (scanJarForSource(file)) {
                        result.add(classpathLocation);
                    }
                } else if (isSourceFileName(file.getName())) { // Source file listed directly in the class-path
                    result.add(classpathLocation);
                }
            } catch (Exception e) {
                logger.error("  Error scanning attached source-code location: {}.", classpathLocation, e);
            }
        }

        logger.info("Found source-code in {} locations (file cache size: {}; directory cache size: {}).", result.size(), jarCache.size(), directoryCache.size());

        return result;
    }

    private boolean scanJarForSource(File jarFile) throws IOException {
        Boolean cachedResult = getCachedJarResult(jarFile);
        if (cachedResult != null) {
            return cachedResult.booleanValue();
        }

        boolean result = internalScanJarForSource(jarFile);

        cacheJarResult(jarFile, result);

        return result;
    }

    private boolean internalScanJarForSource(File jarFile) throws IOException {
        JarFile jar = new JarFile(jarFile);

        try {
            // Returns at the first non-directory entry with a source extension, so the remaining
            // entries are not enumerated.
            for (Enumeration<JarEntry> enums = jar.entries(); enums.hasMoreElements();) {
                // Throttling is applied for each entry, so large jars yield to ThrottlingManager
                // throughout the scan.
                ThrottlingManager.getInstance().throttle();

                JarEntry jarEntry = enums.nextElement();

                if (jarEntry.isDirectory()) {
                    continue;
                }

                if (isSourceFileName(jarEntry.getName())) {
                    return true;
                }
            }

            return false;
        } finally {
            // A failure to close is logged and swallowed, so it never replaces the scan result or
            // an exception already in flight.
            try {
                jar.close();
            } catch (Exception e) {
                logger.error("Error closing file: {}.", jarFile, e);
            }
        }
    }

    private boolean scanDirectoryForSource(File directory) {
        Boolean cachedResult = getCachedDirectoryResult(directory);
        if (cachedResult != null) {
            return cachedResult.booleanValue();
        }

        boolean result = internalScanDirectoryForSource(directory);

        cacheDirectoryResult(directory, result);

        return result;
    }

    /**
     * A depth-first search that returns at the first source file. The caller caches only the
     * top-level directory's answer, not the answers for nested directories.
     */
    private boolean internalScanDirectoryForSource(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be listed, and that
        // counts as holding no source.
        if (files == null) {
            return false;
        }

        for (File file : files) {
            ThrottlingManager.getInstance().throttle();

            if (!file.canRead()) {
                continue;
            }

            if (file.isDirectory()) {
                if (internalScanDirectoryForSource(file)) {
                    return true;
                }
            } else if (isSourceFileName(file.getName())) {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private boolean isSourceFileName(String fileName) {
        // The extension keeps its leading dot: "Foo.java" gives ".java". A name without a dot,
        // such as "Makefile", is never treated as source.
        int fileExtensionIndex = fileName.lastIndexOf('.');
        if (fileExtensionIndex == -1) {
            return false;
        }

        String fileExtension = fileName.substring(fileExtensionIndex);

        SourceCodeExtensionDetails fileExtentionDetails = new SourceCodeExtensionDetails(fileExtension);
        boolean result = fileExtentionDetails.isKnownLanguage();

        return result;
    }

    private Boolean getCachedJarResult(File jarFile) {
        LongBoolPair pair = jarCache.getIfPresent(jarFile);
        if (pair == null) {
            return null; // Not found is acceptable
        }

        // If the stamp differs from the cached one, the entry is dropped and null sends the caller
        // to rescan. For example, cached 1000 and now 2000 leads to a rescan that stores a new
        // pair. A file that no longer exists reports 0 here.
        long lastModified = jarFile.lastModified();

        long cachedLastModified = pair.getFirst();
        if (lastModified != cachedLastModified) {
            jarCache.invalidate(jarFile);

            logger.info("  Invalidated file cache entry: {} (last modified has changed: {} -> {}).", jarFile, cachedLastModified, lastModified);

            return null;
        }

        return pair.getSecond();
    }

    private void cacheJarResult(File jarFile, boolean result) {
        // The time is read after the scan, and it is the stamp that the next lookup compares
        // against.
        long lastModified = jarFile.lastModified();

        LongBoolPair pair = LongBoolPair.of(lastModified, result);

        jarCache.put(jarFile, pair);

        logger.info("  Added scan result to file cache: {} -> {} (path -> last modified, contains source?).", jarFile, pair);
    }

    private Boolean getCachedDirectoryResult(File directory) {
        return directoryCache.getIfPresent(directory);
    }

    private void cacheDirectoryResult(File directory, boolean result) {
        directoryCache.put(directory, result);

        logger.info("  Added scan result to directory cache: {} -> {} (path -> contains source?).", directory, result);
    }
}

/*
 * Reads resources for a class source on disk that is either a directory tree or a jar/zip archive,
 * and returns their contents as UTF-8 text. For each call, retrieveStringResource picks the folder
 * or archive path by checking isDirectory. It then resolves the identifier in one of three ways:
 * as an exact entry path, as the first entry with that file name, or as the only entry with that
 * file name. The two name-based modes scan the whole archive or walk the folder tree. Their
 * outcomes, hits and misses alike, go into a static bounded map that all instances share, keyed by
 * source file, mode and name.
 */
package com.welbezo.bugtale.service.providers.zeus.resource;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.welbezo.bugtale.service.util.FileSystemUtil;
import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.OSUtil;
import com.welbezo.common.util.collections.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents Zeus resources retrieved from a locally stored java class file.
 *
 */
public class ZeusFileClassResource extends ZeusClassResource {

    private static final Logger logger = LoggerFactory.getLogger(ZeusFileClassResource.class);

    /**
     * Cap on cached lookups; the concurrent linked hash map evicts the least recently used entries
     * once this many are held.
     */
    private static final int MAX_RECENTLY_FOUND_PATHS = 250;
    /**
     * Stored in the cache to record that a name-based lookup found nothing, so repeat misses skip
     * the scan; it is compared with equals and never used as a path.
     */
    private static final String RESOURCE_PATH_NOT_FOUND = "";

    /**
     * Search depth when trying to find resource files in directories.
     */
    private static final int RESOURCE_FILE_SEARCH_DEPTH = 20;

    /**
     * Keyed by (archive or folder, lookup mode and searched name). Values are the path where the name was found,
     * or the miss marker. Only ANY_NAME and SOLE_NAME lookups use it.
     */
    private static final Map<Pair<File, String>, String> recentlyFoundPaths =
            new ConcurrentLinkedHashMap.Builder<Pair<File, String>, String>().maximumWeightedCapacity(MAX_RECENTLY_FOUND_PATHS).build();

    /**
     * Directory or archive the resources come from.
     */
    private final File file;

    /**
     * Creates ZeusFileClassResource from a given path.
     */
    public static ZeusFileClassResource from(String path) {
        return from(new File(path));
    }

    /**
     * Creates ZeusFileClassResource from a given file.
     */
    public static ZeusFileClassResource from(File file) {
        return new ZeusFileClassResource(file);
    }

    private ZeusFileClassResource(File file) {
        this.file = file;
    }

    /**
     * Retrieve string resource of requested identifier.
     */
    @Override
    public String retrieveStringResource(String resourceIdentifier, ResourceIdentifierType identifierType) {
        // Any error, including ones that are not IOExceptions, is logged and reported as null, the
        // same result as a missing resource.
        try {
            final byte[] resourceBytes = retrieveResourceBytes(file, resourceIdentifier, identifierType);
            if (resourceBytes == null) {
                return null;
            }
            try {
                return new String(resourceBytes, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                logger.error("Unable to convert source bytes to string.", ex);
                return null;
            }
        } catch (Throwable t) {
            logger.error("Error retrieving {} from {}.", resourceIdentifier, file);
            return null;
        }
    }

    @Override
    public String getSourceLocation() {
        try {
            return file.getCanonicalPath();
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Anything that is not a directory, including a path that does not exist, goes to the jar
     * branch, where canRead or the JarFile constructor leads to a null result.
     */
    private static byte[] retrieveResourceBytes(File file, String resourceIdentifer, ResourceIdentifierType identifierType) {
        if (file.isDirectory()) {
            return retrieveFolderResourceBytes(file, resourceIdentifer, identifierType);
        } else {
            return retrieveJarResourceBytes(file, resourceIdentifer, identifierType);
        }
    }

    private static byte[] retrieveJarResourceBytes(File file, String resourceIdentifier, ResourceIdentifierType identifierType) {
        if (!file.canRead()) {
            return null;
        }
        JarFile jarFile = null;
        InputStream jarEntryStream = null;
        try {
            // The archive is opened on every call and closed in the finally block, so no handle is
            // held between lookups.
            jarFile = new JarFile(file);
            final ZipEntry zipEntry;
            switch (identifierType) {
            case EXACT_NAME:
                zipEntry = jarFile.getEntry(resourceIdentifier);
                break;
            // Name-based lookups check the cache first. A cached path is fetched again with
            // getEntry, so if the archive has changed since, getEntry can return null and the
            // result is null rather than a fresh scan.
            case ANY_NAME:
            case SOLE_NAME:
                // The key includes the lookup mode, so ANY_NAME and SOLE_NAME lookups of the
                // same name keep separate cached results.
                final Pair<File, String> resourceKey = Pair.of(file, identifierType.name() + "/" + resourceIdentifier);
                final String resourcePath = recentlyFoundPaths.get(resourceKey);
                if (resourcePath != null) {
                    if (!resourcePath.equals(RESOURCE_PATH_NOT_FOUND)) {
                        zipEntry = jarFile.getEntry(resourcePath);
                    } else {
                        zipEntry = null;
                    }
                } else {
                    // On a cache miss the whole entry list is scanned, and the found path or the
                    // miss marker is stored, so the next call with the same key does no scan.
                    zipEntry = findJarEntry(jarFile, resourceIdentifier, identifierType == ResourceIdentifierType.SOLE_NAME);
                    if (zipEntry != null) {
                        recentlyFoundPaths.put(resourceKey, zipEntry.getName());
                    } else {
                        recentlyFoundPaths.put(resourceKey, RESOURCE_PATH_NOT_FOUND);
                    }
                }
                break;
            // Any other identifier type yields no entry and therefore null.
            default:
                zipEntry = null;
            }
            if (zipEntry == null) {
                return null;
            }
            jarEntryStream = jarFile.getInputStream(zipEntry);
            return IOUtils.toByteArray(jarEntryStream);
        } catch (Exception ex) {
            // Do nothing, ignore error.
        } finally {
            IOUtil.closeQuietly(jarEntryStream);
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (Exception ex) {
                }
            }
        }
        // Reached only when an exception was swallowed above.
        return null;
    }

    /**
     * With preventDuplicates false, the first match in enumeration order wins. With it true, a
     * second match returns null at once, so an ambiguous name counts as not found.
     */
    private static JarEntry findJarEntry(
            JarFile jarFile, final String resourceName, boolean preventDuplicates) {
        JarEntry foundEntry = null;
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry jarEntry = entries.nextElement();
            String entryPath = jarEntry.getName();
            // Only the part after the last '/' is compared, so "com/x/App.properties" matches
            // "App.properties". A root entry with no '/' gives -1 here and is compared whole
            // through substring(0).
            int delimIndex = entryPath.lastIndexOf('/');
            String entryName = entryPath.substring(delimIndex + 1);
            if (!entryName.equals(resourceName)) {
                continue;
            }
            if (preventDuplicates) {
                if (foundEntry == null) {
                    foundEntry = jarEntry;
                } else {
                    return null;
                }
            } else {
                return jarEntry;
            }
        }
        return foundEntry;
    }

    private static byte[] retrieveFolderResourceBytes(File folder, String resourceIdentifier, ResourceIdentifierType identifierType) {
        if (!folder.canRead()) {
            return null;
        }
        File resourceFile = null;
        switch (identifierType) {
        case EXACT_NAME:
            resourceFile = getFolderResourceFile(folder, resourceIdentifier);
            break;
        case ANY_NAME:
        case SOLE_NAME:
            // Uses the same cache and key scheme as the archive path, with the folder as the key's
            // File.
            final Pair<File, String> resourceKey = Pair.of(folder, identifierType.name() + "/" + resourceIdentifier);
            final String resourcePath = recentlyFoundPaths.get(resourceKey);
            if (resourcePath != null) {
                if (!resourcePath.equals(RESOURCE_PATH_NOT_FOUND)) {
                    resourceFile = getFolderResourceFile(folder, resourcePath);
                }
            } else {
                resourceFile = findFolderResourceFile(folder, resourceIdentifier, identifierType == ResourceIdentifierType.SOLE_NAME);
                if (resourceFile != null) {
                    // The cache holds a path relative to the folder, not the absolute file. If no
                    // relative path can be derived, the lookup is cached as a miss, but the file
                    // found on this call is still read below.
                    String relativePath = OSUtil.extractRelativePath(resourceFile, folder);
                    if (relativePath != null) {
                        recentlyFoundPaths.put(resourceKey, relativePath);
                    } else {
                        recentlyFoundPaths.put(resourceKey, RESOURCE_PATH_NOT_FOUND);
                    }
                } else {
                    recentlyFoundPaths.put(resourceKey, RESOURCE_PATH_NOT_FOUND);
                }
            }
            break;
        }
        // A cached relative path becomes a File without any existence check, so existence and
        // readability are checked here for every mode; an unhandled identifier type leaves
        // resourceFile null.
        if (resourceFile == null || !resourceFile.exists() || !resourceFile.canRead()) {
            return null;
        }
        try {
            return FileUtils.readFileToByteArray(resourceFile);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Converts '/' separators to the platform separator and resolves the path against the folder's
     * absolute path. For example, "a/b.txt" under "/res" becomes "/res/a/b.txt" on Unix-like
     * systems.
     */
    private static File getFolderResourceFile(File baseFolder, String resourcePath) {
        resourcePath = resourcePath.replace('/', File.separatorChar);
        File resourceFile = new File(baseFolder.getAbsolutePath(), resourcePath);
        return resourceFile;
    }

    /**
     * Walks at most RESOURCE_FILE_SEARCH_DEPTH levels below the folder; the result is whatever the
     * callback holds once the walk returns.
     */
    private static File findFolderResourceFile(File baseFolder, String resourceName, boolean preventDuplicates) {
        ResourceFileCallback resFileCallback = new ResourceFileCallback(resourceName, preventDuplicates);
        FileSystemUtil.listFilesRecursively(baseFolder, resFileCallback, RESOURCE_FILE_SEARCH_DEPTH);
        return resFileCallback.getFoundFile();
    }

    /**
     * Callback for recursively searching for a resource file.
     */
    private static class ResourceFileCallback implements FileSystemUtil.FileCallback {

        private final String resourceName;
        private final boolean preventDuplicates;
        private File foundFile;

        public ResourceFileCallback(String resourceName, boolean preventDuplicates) {
            this.resourceName = resourceName;
            this.preventDuplicates = preventDuplicates;
            this.foundFile = null;
        }

        /**
         * Handles each file whose name equals resourceName. In ANY_NAME mode the file is recorded
         * and true is returned. In SOLE_NAME mode the first match is recorded and false is
         * returned, and a later match clears the record and returns true. FileSystemUtil decides
         * what the walk does with the returned value.
         */
        @Override
        public boolean onFile(File file) {
            if (!resourceName.equals(file.getName())) {
                return false;
            }
            if (preventDuplicates && foundFile != null) {
                // Duplicate and prevented, reset.
                foundFile = null;
                return true;
            }
            foundFile = file;
            return !preventDuplicates;
        }

        public File getFoundFile() {
            return foundFile;
        }
    }

    /**
     * Empties the cache shared by all instances. Name-based lookups need this to see files that
     * were added, moved or removed after their result was cached.
     */
    public static void clearRecentlyFoundPathsCache() {
        recentlyFoundPaths.clear();
    }
}

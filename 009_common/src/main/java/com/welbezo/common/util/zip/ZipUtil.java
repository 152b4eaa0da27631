/*
 * Reads single entries from ZIP archives and rewrites archives with entries added or replaced, for
 * both streams and files. Lookups either scan a ZipInputStream in order or enumerate a ZipFile's
 * entries, and return null when nothing matches. Writes always build a complete new archive: the
 * given entries are written first, then every original entry whose name was not replaced is copied
 * after them. The file overloads open streams and delegate to the stream versions, turning a file
 * that cannot be opened into null or false.
 */
package com.welbezo.common.util.zip;

import com.welbezo.common.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtil {

    private static final Logger logger = LoggerFactory.getLogger(ZipUtil.class);

    /**
     * Opens the file as a ZipFile, enumerates entries until the first exact name match, and
     * returns its bytes or null; I/O errors are rethrown as IllegalStateException. Closing the
     * ZipFile in finally also closes the entry stream opened from it.
     */
    public static byte[] getEntryFromZipUsingZipFile(final String entryName, final File zipFile) {
        byte[] result = null;

        ZipFile zip = null;

        try {
            zip = new ZipFile(zipFile);

            Enumeration<? extends ZipEntry> entries = zip.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                if (entry.getName().equals(entryName)) {
                    InputStream inputStream = zip.getInputStream(entry);
                    result = IOUtils.toByteArray(inputStream);

                    break;
                }
            }
        } catch (final IOException ioe) {
            throw new IllegalStateException(ioe);
        } finally {
            IOUtil.closeQuietly(zip);
        }

        return result;
    }

    /**
     * The same lookup over a stream: entries are read in order, toByteArray stops at the end of
     * the matching entry, and reading stops there.
     */
    public static byte[] getEntryFromZip(final String entryName, final InputStream inputStream) {
        ZipInputStream zipInputStream = null;

        try {
            zipInputStream = new ZipInputStream(inputStream);

            for (ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
                if (zipEntry.getName().equals(entryName)) {
                    return IOUtils.toByteArray(zipInputStream);
                }
            }

            return null;
        } catch (final IOException ioe) {
            throw new IllegalStateException(ioe);
        } finally {
            IOUtil.closeQuietly(zipInputStream);
        }
    }

    /**
     * A file that cannot be opened yields null, the same result as an absent entry; other I/O
     * errors still surface as IllegalStateException.
     */
    public static byte[] getEntryFromZip(final String entryName, final File file) {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            return getEntryFromZip(entryName, fis);
        } catch (final FileNotFoundException fnfe) {
            return null;
        } finally {
            IOUtil.closeQuietly(fis);
        }
    }

    /**
     * Copies the archive with newEntries applied and returns true. On any I/O error it logs and
     * returns false, leaving outputStream holding a partial archive.
     */
    public static boolean putEntries(final Map<String, byte[]> newEntries, final InputStream inputStream, final OutputStream outputStream) {
        ZipInputStream zipInputStream = null;
        ZipOutputStream zipOutputStream = null;

        try {
            zipInputStream = new ZipInputStream(inputStream);
            zipOutputStream = new ZipOutputStream(outputStream);

            // New entries go first, so a replaced entry moves to the front: original entries a, b,
            // c with a new b give b, a, c. This also puts a replacement META-INF/MANIFEST.MF
            // first, where JarInputStream looks for it.
            for (Map.Entry<String, byte[]> entry : newEntries.entrySet()) {
                ZipEntry newEntry = new ZipEntry(entry.getKey());

                zipOutputStream.putNextEntry(newEntry);
                zipOutputStream.write(entry.getValue());
                zipOutputStream.closeEntry();
            }

            for (ZipEntry originalEntry = zipInputStream.getNextEntry(); originalEntry != null; originalEntry = zipInputStream.getNextEntry()) {
                if (!newEntries.containsKey(originalEntry.getName())) {
                    // Only the name is carried over, so the copied entry gets default compression
                    // and loses the original timestamp and other metadata.
                    zipOutputStream.putNextEntry(new ZipEntry(originalEntry.getName()));

                    // Directory entries are written with no data.
                    if (!originalEntry.isDirectory()) {
                        IOUtils.copy(zipInputStream, zipOutputStream);
                    }

                    zipOutputStream.closeEntry();
                }
            }

            // Closing inside the try finishes the archive and sends any failure to the catch, so
            // true is returned only for a complete archive.
            zipOutputStream.close();

            return true;
        } catch (final IOException ioe) {
            logger.error("Error updating zip entries", ioe);
            return false;
        } finally {
            IOUtil.closeQuietly(zipInputStream);
            IOUtil.closeQuietly(zipOutputStream);
        }
    }

    /**
     * A missing original returns false before the target is touched, and a target that cannot be
     * opened also returns false. Otherwise FileOutputStream creates or truncates the target before
     * any data is copied.
     */
    public static boolean putEntries(final Map<String, byte[]> newEntries, final File original, final File target) {
        boolean result = true;

        FileInputStream originalInputStream = null;
        FileOutputStream targetOutputStream = null;

        try {
            originalInputStream = new FileInputStream(original);
            targetOutputStream = new FileOutputStream(target);

            result = putEntries(newEntries, originalInputStream, targetOutputStream);
        } catch (final FileNotFoundException fnfe) {
            result = false;
        } finally {
            IOUtil.closeQuietly(originalInputStream);
            IOUtil.closeQuietly(targetOutputStream);
        }

        return result;
    }

    /**
     * Wraps the single entry in a one-element map and delegates, so the new or replaced entry ends
     * up first in the output.
     */
    public static boolean putEntry(final String name, final byte[] entry, final InputStream inputStream, final OutputStream outputStream) {
        return putEntries(Collections.singletonMap(name, entry), inputStream, outputStream);
    }

    public static boolean putEntry(final String name, final byte[] entry, File inputFile, File outputFile) {
        return putEntries(Collections.singletonMap(name, entry), inputFile, outputFile);
    }

}

/*
 * Reads and rewrites JAR archives held in streams or files, built on JarInputStream and
 * JarOutputStream, with manifest edits done on files through ZipUtil. The readers walk the entries
 * in stream order and copy each wanted entry's bytes with IOUtils, which reads only to the end of
 * the current entry. The writers build a whole new archive rather than editing in place. Each
 * method closes the archive stream it wraps, and with it the caller's stream, in a finally block.
 * Manifest edits read the manifest as a plain ZIP entry, change its main attributes and write it
 * back through ZipUtil.putEntry.
 */
package com.welbezo.common.util.zip;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.welbezo.common.util.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarUtil {

    private static final Logger logger = LoggerFactory.getLogger(JarUtil.class);
    private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    /**
     * Returns the bytes of the first entry whose name equals entryName exactly, or null when no
     * entry matches; an I/O failure is rethrown unchecked as IllegalStateException. Reading stops
     * at the match, so later entries are never read.
     */
    public static byte[] getEntryFromJar(final String entryName, final InputStream inputStream) {
        JarInputStream jarInputStream = null;

        try {
            jarInputStream = new JarInputStream(inputStream);

            for (JarEntry jarEntry = jarInputStream.getNextJarEntry(); jarEntry != null; jarEntry = jarInputStream.getNextJarEntry()) {
                if (jarEntry.getName().equals(entryName)) {
                    // toByteArray stops at the end of the current entry, because JarInputStream
                    // reports end-of-stream there rather than at the end of the archive.
                    return IOUtils.toByteArray(jarInputStream);
                }
            }

            return null;
        } catch (final IOException ioe) {
            throw new IllegalStateException(ioe);
        } finally {
            IOUtil.closeQuietly(jarInputStream);
        }
    }

    /**
     * Collects the bytes of every entry whose name is in entries, keyed by name. Names that are
     * not found are simply absent, and if the archive holds the same name twice, the later entry's
     * bytes replace the earlier ones. The whole stream is read even after all names have been
     * found.
     */
    public static Map<String, byte[]> getEntriesFromJar(final Collection<String> entries, final InputStream inputStream) {
        Map<String, byte[]> result = Maps.newHashMapWithExpectedSize(entries.size());

        JarInputStream jarInputStream = null;

        try {
            jarInputStream = new JarInputStream(inputStream);

            for (JarEntry jarEntry = jarInputStream.getNextJarEntry(); jarEntry != null; jarEntry = jarInputStream.getNextJarEntry()) {
                String entryName = jarEntry.getName();

                if (entries.contains(entryName)) {
                    result.put(entryName, IOUtils.toByteArray(jarInputStream));
                }
            }
        } catch (final IOException ioe) {
            throw new IllegalStateException(ioe);
        } finally {
            IOUtil.closeQuietly(jarInputStream);
        }

        return result;
    }

    /**
     * Update Manifest with the new attributes
     */
    public static boolean updateManifest(final File sourceJar, final File targetJar, final Map<String, String> entries, final boolean appendValue)
                    throws IOException {

        // get the original manifest
        byte[] manifestContent = ZipUtil.getEntryFromZip(MANIFEST_PATH, sourceJar);

        // A missing source file also lands here, since ZipUtil.getEntryFromZip(File) turns
        // FileNotFoundException into null.
        if (manifestContent == null) {
            return false;
        }

        // convert the byte array to input stream
        InputStream is = new ByteArrayInputStream(manifestContent);
        Manifest manifest = new Manifest(is);
        Attributes mainAttribs = manifest.getMainAttributes();

        // update the manifest attributes
        for (Map.Entry<String, String> entry : entries.entrySet()) {

            // get the old attribute value
            // in-case it should be appended
            String entryVal = "";
            // With appendValue, the new value follows the old one after a single space: an
            // existing "a.jar" and a new "b.jar" give "a.jar b.jar". Without appendValue, or when
            // the attribute is unset, the new value replaces it.
            if (appendValue) {
                Object currentEntryVal = mainAttribs.getValue(entry.getKey());

                if (currentEntryVal == null) {
                    // do nothing
                } else {
                    entryVal = currentEntryVal.toString() + " ";
                }
            }

            // Attributes.Name rejects keys that are not valid manifest header names with
            // IllegalArgumentException, which propagates to the caller.
            mainAttribs.put(new Attributes.Name(entry.getKey()), entryVal + entry.getValue());
        }

        // The serialized manifest goes to ZipUtil.putEntry, which writes it as the first entry of
        // targetJar and copies every other entry of sourceJar after it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        manifest.write(bos);

        // now write back to the jar
        ZipUtil.putEntry("META-INF/MANIFEST.MF", bos.toByteArray(), sourceJar, targetJar);

        return true;
    }

    /**
     * Reads every entry into memory, keyed by name, with directory entries mapping to empty
     * arrays. A manifest at the start of the archive, which JarInputStream consumes when it is
     * opened, is not among them. Unlike the other readers, I/O failures propagate as IOException.
     */
    public static Map<String, byte[]> getAllEntriesFromJar(final InputStream jarStream) throws IOException {
        Map<String, byte[]> entries = Maps.newHashMap();

        JarInputStream jis = null;
        try {
            jis = new JarInputStream(jarStream);

            for (JarEntry jarEntry = jis.getNextJarEntry(); jarEntry != null; jarEntry = jis.getNextJarEntry()) {
                byte[] jarEntryBytes = IOUtils.toByteArray(jis);
                String jarEntryName = jarEntry.getName();

                entries.put(jarEntryName, jarEntryBytes);
            }
        } finally {
            IOUtil.closeQuietly(jis);
        }

        return entries;
    }

    /**
     * Copies the jar and appends the given entries. Only entry names and data are copied, plus a
     * leading manifest. Returns
     * false if any new name already existed; such entries are skipped, not replaced. Both given
     * streams are closed, but the entry streams are not.
     */
    public static boolean expandJarWithEntries(final InputStream inputStream, final Map<String, InputStream> entries, final OutputStream outputStream)
                    throws IOException {

        JarInputStream jarInputStream = null;
        JarOutputStream jarOutputStream = null;
        Collection<String> existingEntries = Sets.newHashSet();
        boolean addedAllEntries = true;

        try {
            // read the original jar
            jarInputStream = new JarInputStream(inputStream);
            // JarInputStream exposes the leading manifest here rather than as an entry, so it must
            // be passed to the JarOutputStream constructor, which writes it first.
            Manifest manifest = jarInputStream.getManifest();

            // create output jar.
            if (manifest != null) {
                jarOutputStream = new JarOutputStream(outputStream, manifest);
                // Marking the manifest path as seen makes any later entry with that name, whether
                // copied or new, count as a duplicate and be skipped.
                existingEntries.add(MANIFEST_PATH);
            } else {
                jarOutputStream = new JarOutputStream(outputStream);
            }

            // add all existing entries.
            for (JarEntry jarEntry = jarInputStream.getNextJarEntry(); jarEntry != null; jarEntry = jarInputStream.getNextJarEntry()) {

                String jarEntryName = jarEntry.getName();

                // check for duplicates
                if (existingEntries.contains(jarEntryName)) {
                    // Only the first occurrence of a repeated name in the source is kept.
                    logger.warn("Duplicate entry - {}.", jarEntryName);
                    continue;
                }

                // A fresh JarEntry carries only the name, so timestamps, comments and extra fields
                // of the source entry are not copied.
                jarOutputStream.putNextEntry(new JarEntry(jarEntryName));
                IOUtils.copy(jarInputStream, jarOutputStream);
                jarOutputStream.closeEntry();

                existingEntries.add(jarEntryName);
            }

            // now add the new ones.
            for (Map.Entry<String, InputStream> entryToAdd : entries.entrySet()) {
                String entryName = entryToAdd.getKey();

                // check for duplicates.
                if (existingEntries.contains(entryName)) {
                    logger.warn("Can't add entry - {}.", entryName);
                    // A new name that clashes with an existing one makes the whole call return
                    // false, but the remaining new entries are still written.
                    addedAllEntries = false;
                    continue;
                }

                jarOutputStream.putNextEntry(new JarEntry(entryName));
                IOUtils.copy(entryToAdd.getValue(), jarOutputStream);
                jarOutputStream.closeEntry();
            }

            // Closing inside the try writes the central directory and lets any failure in doing so
            // reach the caller; the quiet close in finally matters only on the error paths.
            jarOutputStream.close();
        } finally {
            IOUtil.closeQuietly(jarInputStream);
            IOUtil.closeQuietly(jarOutputStream);
        }

        return addedAllEntries;
    }

}

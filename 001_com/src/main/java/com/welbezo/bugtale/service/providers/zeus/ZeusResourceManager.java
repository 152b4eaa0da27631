/*
 * Reads a binary batch of loaded classes from a file, checksums each class, and stores the class
 * bytes in the physical anchors while returning ZeusClass records for them. Records are parsed
 * little-endian and collected into maps keyed by checksum. Each map is flushed to the anchors once
 * it reaches the size limit or the last record is read, and a summary is appended to the caller's
 * StringBuilder along the way. Lookups run the other way: a class name is hashed, ZeusManager maps
 * that hash to a checksum, and the checksum's hash keys the anchors.
 */
package com.welbezo.bugtale.service.providers.zeus;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welbezo.bugtale.service.providers.ClassBytesProvider;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.bugtale.service.zeus.anchor.ZeusPhysicalAnchors;
import com.welbezo.bugtale.service.zeus.checksum.ZeusChecksumer;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClass;
import com.welbezo.common.messages.AgentProto;
import com.welbezo.common.util.IOUtil;
import com.welbezo.common.util.hash.UniversalHasher;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusResourceManager {
    private static final Logger logger = LoggerFactory.getLogger(ZeusResourceManager.class);

    // 4 MB
    private static final long MAX_BATCH_SIZE_BYTES = 4 * 1024L * 1024L;
    /**
     * Receives each flushed batch and serves class bytes by checksum hash.
     */
    private final ZeusPhysicalAnchors anchors;

    public ZeusResourceManager(ZeusPhysicalAnchors anchors) {
        this.anchors = anchors;
    }

    /**
     * Returns null when the file cannot be read, when parsing throws (including on an invalid
     * record length) or when the anchors reject a batch. Both streams are closed on every path.
     */
    public List<ZeusClass> storeClassesBytes(AgentProto.PLoadedClasses loadedClasses, StringBuilder batchInfo) {
        String classesFilePath = loadedClasses.getBatchPath();

        File classesFile = new File(classesFilePath);
        if (!classesFile.canRead()) {
            // Assume already handled Class-bytes file.
            logger.info("Class-bytes file missing ({}); most likely already handled.", classesFile);
            return null;
        }

        FileInputStream fis = null;
        DataInputStream dis = null;

        batchInfo.append("Physical Anchors details:");

        try {
            List<ZeusClass> classes = Lists.newArrayList();

            fis = new FileInputStream(classesFile);
            dis = new DataInputStream(fis);

            if (readClasses(dis, classes, batchInfo)) {
                return classes;
            }

            // something went wrong
            logger.error("Error reading class-bytes file: {}; not storing in class storage.", classesFile);
            return null;
        } catch (Exception e) {
            // something went wrong
            logger.error("Error reading class-bytes file: {}; not storing in class storage.", classesFile, e);
            return null;
        } finally {
            IOUtil.closeQuietly(dis);
            IOUtil.closeQuietly(fis);
        }
    }

    /**
     * A record's size is counted only when it was prepared. The batch is flushed after the class
     * that brings it to the limit or beyond, so a batch can exceed the limit by one class: 3 MB
     * plus a 2 MB class flushes 5 MB. The summary gets #SCL with the declared count, one entry per
     * stored class and #WCL with the number of classes kept.
     */
    private boolean readClasses(DataInputStream dis, List<ZeusClass> classes, StringBuilder batchInfo) throws IOException {
        // little-endian class count
        int classesCount = Integer.reverseBytes(dis.readInt());

        batchInfo.append("#SCL:" + classesCount);
        Map<String, byte[]> batchBytes = Maps.newHashMap();
        long batchSize = 0;
        for (int i = 0; i < classesCount; i++) {
            int classBytesSize = readClass(dis, classes, batchBytes);
            // A failed record is skipped, except that on the last record a non-empty batch still
            // falls through to be flushed. A failed last record with an empty batch ends the loop
            // with no flush.
            if (classBytesSize == -1) {
                // something went wrong
                if (i + 1 < classesCount || batchBytes.isEmpty()) {
                    continue;
                }
            } else {
                ZeusClass added = classes.get(classes.size() - 1);
                batchInfo.append("(").append(added.getClassHash()).append("#").append(added.getLoaderIndex()).append(":").append(classBytesSize);
                batchSize += classBytesSize;
            }
            if (batchSize >= MAX_BATCH_SIZE_BYTES || i + 1 == classesCount) {
                if (ZeusManager.shouldLog()) {
                    logger.info("Adding classes {}/{} ({} bytes) to local class storage (physical anchors; added classes: {}).", batchBytes.size(), classesCount, batchSize, classes.size());
                }
                // save each batch to the anchors
                if (!anchors.addClasses(batchBytes)) {
                    // something went wrong
                    return false;
                }
                batchBytes = Maps.newHashMap();
                batchSize = 0;
            }
        }

        batchInfo.append("#WCL:" + classes.size());
        return true;
    }

    /**
     * Returns the class's byte length, or -1 when the class could not be prepared. The name is
     * decoded with the platform default charset.
     */
    private int readClass(DataInputStream in, List<ZeusClass> classes, Map<String, byte[]> classesBytes) throws IOException {
        // little-endian record: loader index, name length, name, bytes length, bytes
        long loaderIndex = Long.reverseBytes(in.readLong());
        int classNameSize = Integer.reverseBytes(in.readInt());
        byte[] classNameBytes = readRecordBytes(in, classNameSize);
        String className = new String(classNameBytes);
        int classBytesSize = Integer.reverseBytes(in.readInt());
        byte[] classBytes = readRecordBytes(in, classBytesSize);
        if (!prepareClass(className, classBytes, loaderIndex, classes, classesBytes)) {
            // something went wrong
            logger.error("Failed to add class {} to local class storage (physical anchor; {} bytes).", className, classBytes.length);
            return -1;
        }
        return classBytesSize;
    }

    /**
     * Checks the length against what the stream reports as available before allocating, so a
     * corrupt length throws IOException instead of allocating a huge array.
     */
    private static byte[] readRecordBytes(DataInputStream in, int size) throws IOException {
        if (size < 0 || size > in.available()) {
            throw new IOException("Invalid record length in class-bytes file: " + size);
        }
        byte[] bytes = new byte[size];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * An empty checksum counts as failure. Because bytes are keyed by checksum, two records with
     * one checksum in a batch leave a single map entry, while both still get a ZeusClass.
     */
    private boolean prepareClass(String className, byte[] classBytes, long loaderIndex, List<ZeusClass> classes, Map<String, byte[]> classesBytes) {
        String checksum = ZeusChecksumer.checksum(className, classBytes);

        if (checksum.isEmpty()) {
            logger.error("Failed to checksum class {} for local class storage (physical anchor; {} bytes).", className, classBytes.length);
            return false;
        }

        // convert to zeus data model
        ZeusClass clazz = new ZeusClass(className, loaderIndex, checksum);
        classes.add(clazz);

        // save
        classesBytes.put(checksum, classBytes);
        return true;
    }

    public byte[] getClassBytesByChecksum(String checksum) {
        return getClassBytes(checksum);
    }

    /**
     * Returns null when ZeusManager has no checksum for the name's hash or when the anchors hold
     * no bytes for it.
     */
    public ClassBytesProvider.ClassBytes getClassBytesByName(String className) {
        long classHash = UniversalHasher.hash(className);
        String checksum = ZeusManager.getInstance().getChecksum(classHash);
        if (checksum == null) {
            return null;
        }
        byte[] bytes = getClassBytes(checksum);
        if (bytes == null) {
            return null;
        }
        return new ClassBytesProvider.ClassBytes(checksum, bytes);
    }

    /**
     * The anchors are keyed by the hash of the checksum string; an empty checksum returns null
     * without a lookup.
     */
    private byte[] getClassBytes(String checksum) {
        if (checksum.isEmpty()) {
            return null;
        }
        long checksumHash = UniversalHasher.hash(checksum);
        return anchors.getClass(checksumHash);
    }
}

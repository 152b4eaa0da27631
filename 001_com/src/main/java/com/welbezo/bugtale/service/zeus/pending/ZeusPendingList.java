/*
 * Stores objects as one serialized line each in an append-only file named from a prefix, the
 * current millis and a .pending extension, and reads them back through a deserializer the caller
 * supplies. Writers call putAll, which opens the file for append, writes every object and closes
 * it again within the same call. Readers call getAll, and delete removes the file once its
 * contents are handled. scanPendingFiles rebuilds lists from files already on disk, so pending
 * lines outlast the process.
 */
package com.welbezo.bugtale.service.zeus.pending;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.consts.GlobalConstants;
import com.welbezo.common.util.date.DateUtil;
import com.welbezo.common.util.filesystem.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZeusPendingList {
    private static final Logger logger = LoggerFactory.getLogger(ZeusPendingList.class);
    
    /**
     * Each result must be a single line, because getAll reads the file line by line and a newline
     * inside the output would split one object into two entries.
     */
    public static interface ZeusSerializable {
        String serialize();
    }
    
    /**
     * Implementations may return null or throw for a bad line; getAll logs and skips that line in
     * both cases.
     */
    public static interface ZeusDeserializer<T> {
        T deserialize(String serializedObject);
    }
    
    private static final String PENDING_FILE_EXTENSION = ".pending";
    private final File pendingFile;
    private BufferedWriter os;
    /**
     * Counts only the lines written through this instance, so lists rebuilt by scanPendingFiles
     * start at zero.
     */
    private int totalPendings;
    
    /**
     * pendingDir must be an existing directory, since listFiles returns null otherwise and the
     * loop then throws NullPointerException. Only readable regular files ending in .pending are
     * kept, in no guaranteed order.
     */
    public static List<ZeusPendingList> scanPendingFiles(File pendingDir) {
        List<ZeusPendingList> result = Lists.newArrayList();
        for(File file : pendingDir.listFiles()) {
            if(
                file.isFile() && file.canRead() &&
                file.getName().endsWith(PENDING_FILE_EXTENSION)
            ) {
                result.add(new ZeusPendingList(file));
            }
        }
        return result;
    }
    
    private static String generateFileName(String filePrefix) {
        // Two lists created with the same prefix in the same millisecond get the same name and
        // append to one file.
        return filePrefix + "-" + DateUtil.nowMillis() + PENDING_FILE_EXTENSION;
    }
    
    public ZeusPendingList(File path, String filePrefix) {
        this(new File(path, generateFileName(filePrefix)));
    }
    
    public ZeusPendingList(File file) {
        pendingFile = file;
        os = null;
        
        totalPendings = 0;
    }
    
    public void doneWriting() {
        try {
            ensureClosed();
        } catch(Exception e) {
            logger.error("Error while closing: {}.",pendingFile, e);
        }
    }
    
    public <T extends ZeusSerializable> Set<T> putAll(Collection<T> objects) {
        // Starts with every object and removes each one that is written, and equal objects
        // collapse into one entry. Example: with three objects where the second's serialize
        // throws, only the second is returned; if opening fails, all three are.
        Set<T> failed = Sets.newHashSet(objects);
        try {
            ensureOpen();
            
            for(T object : objects) {
                if(putOpened(object)) {
                    failed.remove(object);
                }
            }
        } catch(Exception e) {
            logger.error("Error while putting pending objects in local class storage.", e);
        } finally {
            try {
                // Closing in finally flushes the buffer, so written lines reach the file before
                // the call returns and the next call opens afresh.
                ensureClosed();
            } catch (Exception e) {
                logger.error("Error flushing/closing: {}.",pendingFile, e);
            }
        }
        return failed;
    }
    
    /**
     * Returns false instead of throwing, so one bad object does not stop the rest.
     */
    private boolean putOpened(ZeusSerializable object) {
        try {
            String serializedObject = object.serialize();
            os.append(serializedObject);
            os.newLine();
            
            totalPendings++;
            
            return true;
        } catch(Exception e) {
            logger.error("Error while putting pending object {} in local class storage.", object, e);
        }
        return false;
    }
    
    private void ensureOpen() throws IOException {
        if(os == null) {
            // The true flag appends, so lines from earlier calls stay in the file.
            os = new BufferedWriter(new FileWriter(pendingFile, true));
        }
    }

    private void ensureClosed() throws IOException {
        if(os != null) {
            os.flush();
            os.close();
            os = null;
        }
    }
    
    public <T> List<T> getAll(ZeusDeserializer<T> deserializer) {
        List<T> objects = Lists.newArrayList();

        // A file that was never written, or was already deleted, gives an empty list.
        if(!pendingFile.canRead()) {
            return objects;
        }
        
        try {
            // Reads the whole file into memory at once, and if reading fails the catch below
            // returns an empty list.
            List<String> lines = FileUtils.readLines(pendingFile, GlobalConstants.DEFAULT_CHARSET);
            for(String serializedObject : lines) {
                try {
                    T object = deserializer.deserialize(serializedObject);
                    if(object == null) {
                        logger.error("Bad serialized object {} in local class storage; skipping!", serializedObject);
                        continue;
                    }
                    objects.add(object);
                } catch(Exception e) {
                    logger.error("Bad serialized object {} in local class storage; skipping!", serializedObject);
                }
            }
        } catch(Exception e) {
            logger.error("Error getting local class storage pending objects from: {}.", pendingFile, e);
        }
        return objects;
    }
    
    public void delete() {
        if(ZeusManager.shouldLog()) {
            logger.info("Deleting pending {}", toString());
        }
        
        totalPendings = 0;
        
        // Resetting the count keeps the stats in line with the removed file, and deleteQuietly
        // ignores a failed delete.
        FileUtils.deleteQuietly(pendingFile);
    }
    
    @Override
    public String toString() {
        return FileUtil.relativize(ServiceWorkFolders.ZEUS, pendingFile.getAbsolutePath());
    }

    public String singleLineStats() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("(total: ").append(totalPendings).append(") ");
            sb.append("(size: ").append(pendingFile.canRead() ? pendingFile.length() : "not exists").append(") ");
            sb.append("(is open? ").append(os != null).append(") ");
            sb.append("(name: ").append(pendingFile.getName()).append(")");
            return sb.toString();
        } catch(Exception e) {
            return "error getting stats " + e.getMessage();
        }
    }
}

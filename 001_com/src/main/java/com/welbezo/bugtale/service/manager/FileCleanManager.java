/*
 * Runs a throttled cleanup of the service's work folders. cleanFiles first asks
 * fileCleaningNeeded, which uses the modification time of a marker file in the temp folder to
 * allow a run only after more than four days. It then passes each folder to cleanFolder with its
 * own retention list, filter and recursion choice, and finally hands off to the Zeus and metadata
 * managers. cleanFolder removes entries not modified in the last fourteen days.
 */
package com.welbezo.bugtale.service.manager;

import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.dotnet.MetadataFilesManager;
import com.welbezo.bugtale.service.manager.classpath.ClasspathsManager;
import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.util.filesystem.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCleanManager {
    /**
     * cleanFolder subtracts this from today, so a file modified 15 days ago is deleted and one
     * modified 13 days ago is kept.
     */
    private static final int FILE_OBSOLETE_DAYS = 14;
    private static final int FILE_CLEAN_DAYS = 4;
    private static final String LAST_CLEAN_FILE_NAME = "lastClean";

    private static final Logger logger = LoggerFactory.getLogger(FileCleanManager.class);

    public static void cleanFiles() {
        if (!fileCleaningNeeded()) {
            logger.info("Periodic file cleanup not needed; skipping.");
            return;
        }

        logger.info("About to perform periodic file cleanup.");

        // One try block covers every step, so a failure in an earlier folder skips all later
        // folders and both manager cleanups until the next run.
        try {
            // Loaded classpath files are kept. The match is on absolute path, so the collection
            // must hold paths in that form.
            cleanFolder(ClasspathsManager.getClasspathFolder().getPath(),
                    ClasspathsManager.getInstance().getLoadedClasspathFiles(), null);

            cleanFolder(ClasspathsManager.getEntitiesFolder().getPath(), null, null);

            // This is the only recursive clean, so old files inside its subfolders are removed
            // too.
            cleanFolder(ServiceWorkFolders.SOURCES_DOWNLOAD, null, null, true);

            cleanFolder(ServiceWorkFolders.HITS_DATA, null, new FileUtil.PrefixSuffixFileFilter("hit.", ".out"));

            ZeusManager.getInstance().periodicClean();

            MetadataFilesManager.getInstance().periodicClean();

            logger.info("Periodic file cleanup completed.");

        } catch (Exception e) {
            logger.error("Error during periodic file cleanup.", e);
        }
    }

    private static void cleanFolder(String folderName, Collection<String> filesToRetain, FileFilter fileFilter) {
        cleanFolder(folderName, filesToRetain, fileFilter, false);
    }

    /**
     * A missing folder or a listing failure is logged and skipped rather than thrown, so
     * cleanFiles goes on to the next folder.
     */
    private static void cleanFolder(String folderName, Collection<String> filesToRetain, FileFilter fileFilter, boolean recursive) {

        File folder = new File(folderName);
        if (!folder.isDirectory()) {
            logger.error("Folder \"{}\" does not exist or cannot be read; skipping cleanup.", folderName);
            return;
        }

        File[] files;

        try {

            if (fileFilter != null)
                files = folder.listFiles(fileFilter);
            else files = folder.listFiles();

            if (files == null || files.length == 0)
                return;

        } catch (Exception e) {
            logger.error("Error listing files in \"{}\"; skipping cleanup.", folderName, e);
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -FILE_OBSOLETE_DAYS);

        Date obsoleteThresholdDate = calendar.getTime();
        int deletedCount = 0;

        for (File file : files) {

            if (filesToRetain != null && filesToRetain.contains(file.getAbsolutePath())) {
                continue;
            }

            try {

                // The subfolder is emptied first, then File.delete removes it only if nothing is
                // left, whatever its own age.
                if (recursive && file.isDirectory()) {
                    cleanFolder(file.getAbsolutePath(), filesToRetain, fileFilter, true);
                    if (file.delete())
                        deletedCount++;

                } else {

                    // Without recursion, old directories also reach this branch, and
                    // FileUtils.deleteQuietly removes them with all their contents.
                    Date modifiedDate = new Date(file.lastModified());

                    if (modifiedDate.before(obsoleteThresholdDate) && file.canWrite()) {
                        if (FileUtils.deleteQuietly(file)) {
                            deletedCount++;
                        }
                    }
                }

            } catch (Exception e) {
                logger.error("Error deleting file \"{}\" (last modified: {}).", file, file.lastModified(), e);
            }
        }

        // Counts cover only this level's entries; each subfolder's deletions are logged by its own
        // recursive call.
        logger.info("Done cleaning: {}; Deleted files: {}/{} (filter: {}).", folderName, deletedCount, files.length, fileFilter);
    }

    private static boolean fileCleaningNeeded() {
        if (!ServiceWorkFolders.validateTempFolder()) {
            logger.error("Error validating temp folder: {} (not a directory, or inaccessible).", ServiceWorkFolders.TEMP);
            return false;
        }

        File lastCleanFile = new File(ServiceWorkFolders.TEMP, LAST_CLEAN_FILE_NAME);

        try {
            // The first call creates the marker and skips cleanup, so the first run waits until
            // the marker is more than four days old.
            if (!lastCleanFile.exists()) {
                lastCleanFile.createNewFile();
                return false;
            } else {
                Date now = new Date();
                Calendar calendar = Calendar.getInstance();

                calendar.setTime(now);
                calendar.add(Calendar.DATE, -FILE_CLEAN_DAYS);

                Date cleanThresholdDate = calendar.getTime();
                Date lastCleanDate = new Date(lastCleanFile.lastModified());

                // Example: a marker modified five days ago is before now minus four days, so
                // cleaning runs; one modified three days ago is not.
                boolean cleaningNeeded = lastCleanDate.before(cleanThresholdDate);

                // The marker is reset to now only when a cleanup then runs.
                if (cleaningNeeded)
                    lastCleanFile.setLastModified(now.getTime());

                return cleaningNeeded;
            }
        } catch (Exception e) {
            // Any failure here counts as no cleanup needed, so an error never triggers a run.
            logger.error("Error checking if periodic file cleanup is required (last cleanup marker: {}).", lastCleanFile, e);
            return false;
        }
    }
}

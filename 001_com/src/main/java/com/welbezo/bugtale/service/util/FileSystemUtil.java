/*
 * Resolves the working, home and resources directories to strings that end in exactly one
 * separator, and walks a folder tree breadth-first, handing each regular file to a callback until
 * the callback asks to stop. Subfolders go onto a FIFO queue, and a seen set keeps a folder from
 * being listed twice in one call. The first file the callback accepts is returned; otherwise the
 * result is null.
 */
package com.welbezo.bugtale.service.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.welbezo.common.util.OSUtil;

import java.io.File;
import java.util.Deque;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemUtil
{
    private static final Logger logger = LoggerFactory.getLogger(FileSystemUtil.class);

    public static String getWorkFolder()
    {
        return canonicalizeFolder(OSUtil.getWorkingDirectory(), true);
    }

    public static String getHomeFolder()
    {
        return canonicalizeFolder(OSUtil.getHomeDirectory(), true);
    }

    public static String getResourcesFolder()
    {
        return canonicalizeFolder(OSUtil.getResourcesDirectory(), true);
    }

    /**
     * Adds or removes a single trailing File.separator. On Unix, "/tmp" with appendSeparator true
     * becomes "/tmp/", and "/tmp//" with false becomes "/tmp/", since only one separator is
     * stripped.
     */
    public static String canonicalizeFolder(String path, boolean appendSeparator)
    {
        boolean hasSeparator = path.endsWith(File.separator);

        if (appendSeparator)
        {
            if (hasSeparator)
            {
                return path;
            } else
            {
                return path + File.separator;
            }
        } else
        {
            if (hasSeparator)
            {
                return path.substring(0, path.length() - File.separator.length());
            } else
            {
                return path;
            }
        }
    }

    /// callback should return true to stop scanning
    public static File listFilesRecursively(File baseFolder, FileCallback callback, int recursionLimit)
    {
        // A folder is matched by File equality on its path, so within one call each path is listed
        // at most once.
        final Set<File> seenFolders = Sets.newHashSet();
        final Deque<File> pendingFolders = Lists.newLinkedList();

        /// relative base folders are made canonical
        File canonicalBaseFolder;

        try
        {
            if (baseFolder.isAbsolute())
            {
                canonicalBaseFolder = baseFolder;
            } else
            {
                canonicalBaseFolder = baseFolder.getCanonicalFile();
            }

            // A base folder with no parent, such as a filesystem root, is refused and nothing is
            // scanned.
            if (canonicalBaseFolder.getParentFile() == null)
            {
                return null;
            }
        } catch (Exception e)
        {
            // getCanonicalFile can throw an IOException; it is logged and the call returns null.
            logger.error("Error converting {} to canonical path.", baseFolder, e);

            return null;
        }

        pendingFolders.add(canonicalBaseFolder);

        // recursionLimit caps how many folders reach the listing step, not the tree depth. The
        // counter rises only after a folder gets past the checks below, so seen, missing,
        // unreadable or non-directory entries do not count. A limit of 0 or less returns null
        // without scanning.
        int recursionDepth = 0;

        while (!pendingFolders.isEmpty() && recursionDepth < recursionLimit)
        {
            // add appends at the tail and pop takes from the head, so folders are visited in
            // breadth-first order.
            final File folder = pendingFolders.pop();

            if (seenFolders.contains(folder))
            {
                continue;
            }

            seenFolders.add(folder);

            try
            {
                // This also skips a base that turns out to be a plain file.
                if (!folder.exists() || !folder.canRead() || !folder.isDirectory())
                {
                    continue;
                }

                File[] files = folder.listFiles();

                // listFiles can still return null on an I/O error after the checks above pass.
                if (files == null)
                {
                    continue;
                }

                for (File file : files)
                {
                    if (file.isDirectory())
                    {
                        // Subfolders are only queued here; their files reach the callback after
                        // the files of every folder queued before them.
                        pendingFolders.add(file);
                    } else if (callback.onFile(file))
                    {
                        // The first file for which the callback returns true ends the scan at
                        // once, even with folders still queued.
                        return file;
                    }
                }

            } catch (Exception e)
            {
                logger.error("Error accessing folder {}.", folder);
            }

            recursionDepth++;
        }

        // Reached when the queue empties or the limit is hit without any file being accepted.
        return null;
    }

    public interface FileCallback
    {
        // return true to stop processing and return value
        boolean onFile(File file);
    }
}

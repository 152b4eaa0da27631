/*
 * Uploads a list of large files to the backend, one after another, when run. A file whose name
 * ends in .zip is sent as it is. Any other file is first compressed into a new zip in the
 * service's temp folder, named from zippedNamePrefix and servicePid, and that temp zip is deleted
 * after the attempt. Each zip is cut into chunks of at most 25 MiB; for each chunk the backend is
 * asked for a signed URL under the log upload folder prefix, and the bytes are then put to that
 * URL. A source file is deleted only when every one of its chunks was uploaded; on any failure it
 * stays in place.
 */
package com.welbezo.bugtale.service.manager.log;

import com.welbezo.bugtale.service.config.ServiceWorkFolders;
import com.welbezo.bugtale.service.manager.IOManager;
import com.welbezo.bugtale.service.net.BackendInterface;
import com.welbezo.common.messages.ServiceServletProto;
import com.welbezo.common.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HugeFilesUploadTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(HugeFilesUploadTask.class);

    /**
     * 25 MiB is the largest chunk sent in one request, and the read buffer is allocated at this
     * size.
     */
    private static final int MAX_CHUNK_SIZE = 25 * 1024 * 1024;

    private final List<File> hugeFiles;
    private final int servicePid;
    private final String zippedNamePrefix;

    public HugeFilesUploadTask(int servicePid, String zippedNamePrefix, List<File> hugeFiles) {
        this.hugeFiles = hugeFiles;
        this.servicePid = servicePid;
        this.zippedNamePrefix = zippedNamePrefix;
    }

    @Override
    public void run() {
        for (File file : hugeFiles) {
            //file could have been moved or deleted or changed access rights during the run
            //Do not remove a huge file due to one failed attempt to upload it.
            if (file == null || !file.canRead()) {
                continue;
            }

            // handleSingleFile returns true only when all chunks were uploaded, so only then is
            // the source file removed.
            if (handleSingleFile(file)) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    private boolean handleSingleFile(File fileToUpload) {
        //Zip files are already compressed and are uploaded as they are
        if (fileToUpload.getName().endsWith(".zip")) {
            return uploadSingleFile(fileToUpload);
        }

        File zippedFile = compressFile(fileToUpload);
        if (zippedFile == null) {
            return false;
        }

        boolean fileUploadSuccessfully = uploadSingleFile(zippedFile);
        FileUtils.deleteQuietly(zippedFile);

        return fileUploadSuccessfully;
    }

    private boolean uploadSingleFile(File file) {
        String fileName = file.getName();
        logger.info("Starting the uploading process of {}", fileName);

        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            byte[] buffer = new byte[MAX_CHUNK_SIZE];

            // The chunk count is rounded up. A 60 MiB zip gives 60/25 = 2.4, so 3 chunks named
            // trace.001_Of_003.zip, trace.002_Of_003.zip and trace.003_Of_003.zip. A zero-length
            // file gives 0 chunks: the loop never runs, and the method reports success without
            // uploading anything.
            int numOfChunks =  (int)Math.ceil(file.length() / (double)MAX_CHUNK_SIZE);
            int chunkCounter = 1;
            int bytesAmount;
            while ((bytesAmount = bis.read(buffer)) >= 0) {
                if (bytesAmount != MAX_CHUNK_SIZE) {
                    // uploadSignedFile sends the whole array, so a short read is trimmed to
                    // exactly the bytes that were read.
                    buffer = Arrays.copyOfRange(buffer, 0, bytesAmount);
                }

                // The .zip suffix is cut off before the counter is added. Every name passed here
                // ends in .zip, so lastIndexOf always finds it.
                String chunkName = String.format("%s.%03d_Of_%03d.zip",
                        fileName.substring(0, fileName.lastIndexOf(".zip")),
                        chunkCounter++,
                        numOfChunks);

                // The first failed chunk stops the upload. Chunks already sent stay uploaded, and
                // the caller keeps the source file.
                if (!uploadSignedFile(chunkName, buffer)) {
                    return false;
                }
            }

            logger.info("{} file was successfully uploaded", fileName);
            return true;
        } catch (Exception e) {
            logger.error("Failed to open input streams for {}", fileName, e);
        } finally {
            IOUtil.closeQuietly(bis);
            IOUtil.closeQuietly(fis);
        }

        return false;
    }

    private boolean uploadSignedFile(String fileName, byte[] source) {
        String encodedFileName;
        try {
            encodedFileName = URLEncoder.encode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("Failed to encode uploading file name {}", fileName, e);
            return false;
        }

        // The name is URL-encoded with UTF-8 before it is appended to the upload folder prefix to
        // form the storage key.
        String key = LogManager.getUploadFolderPrefix() + encodedFileName;

        ServiceServletProto.PBatchSignedUrlResult signedUrlResult = BackendInterface.get().batchSignUrls(ServiceServletProto.PBatchSignedUrlRequest
                .newBuilder().addRequests(ServiceServletProto.PSignedUrlRequest.newBuilder().setKey(key).build()).build());
        // A null reply, or one with no results, leaves no URL to upload to, so the chunk counts as
        // failed.
        if ((signedUrlResult == null) || (signedUrlResult.getResultsCount() <= 0)) {
            logger.error("Unable to sign URL for: {}.", fileName);
            return false;
        }

        //a single URL was requested, so the first result is used
        try {
            ServiceServletProto.PSignedUrlResult urlResult = signedUrlResult.getResults(0);
            String uploadTargetUrl = urlResult.getUrl();
            IOManager.putBytes(uploadTargetUrl, source);
        } catch (Exception e) {
            logger.error("Failed to upload {}", fileName, e);
            return false;
        }

        return true;
    }

    private File compressFile(File file) {
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        byte[] buffer = new byte[4096];
        File compressedFile = null;

        try {
            String fileName = file.getName();
            // For prefix p, PID 42 and trace.hprof, the zip is p_pid_42_trace.zip in the temp
            // folder, because everything after the last dot is dropped. A name without a dot makes
            // substring throw, which lands in the catch and yields null.
            String compressedFileName = zippedNamePrefix + "_pid_" + servicePid + "_" + fileName.substring(0, fileName.lastIndexOf(".")) + ".zip";
            compressedFile = new File(ServiceWorkFolders.TEMP, compressedFileName);

            fos = new FileOutputStream(compressedFile);
            zos = new ZipOutputStream(fos);
            zos.setLevel(Deflater.BEST_COMPRESSION);

            fis = new FileInputStream(file);

            // The archive's single entry keeps the original file name, including its extension.
            ZipEntry zipEntry = new ZipEntry(fileName);
            zos.putNextEntry(zipEntry);

            int len;
            while ((len = fis.read(buffer)) >= 0) {
                zos.write(buffer, 0, len);
            }

            // Closing the zip stream writes the end of the archive, so it must succeed before the
            // file is returned.
            zos.close();
            return compressedFile;
        } catch (Exception e) {
            // On failure the streams are closed and the partial zip is deleted, so no broken
            // archive is left in the temp folder. Returning null tells handleSingleFile to keep
            // the source file.
            logger.error("Failed to compress {}", file.getName(), e);
            IOUtil.closeQuietly(zos);
            IOUtil.closeQuietly(fos);
            FileUtils.deleteQuietly(compressedFile);
        } finally {
            IOUtil.closeQuietly(zos);
            IOUtil.closeQuietly(fos);
            IOUtil.closeQuietly(fis);
        }

        return null;
    }
}

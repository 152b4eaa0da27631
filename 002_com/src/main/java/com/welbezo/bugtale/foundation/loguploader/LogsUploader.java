/*
 * Gathers the service log and the readable agent log files under a home folder, zips them into a
 * temporary file, asks a signing endpoint for an upload URL and PUTs the archive to that URL. main
 * starts run on a worker thread and acts as a watchdog. run ends the process through System.exit
 * at its first failure or after a successful upload. Its steps must go in this order: parse
 * credentials, gather files, compress and check the size, build the target key, fetch the signed
 * URL, then upload. ServiceDetails carries the credentials and the target key from the naming step
 * to the signing request.
 */
package com.welbezo.bugtale.foundation.loguploader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class zips the service and agent logs and uploads them to a signed URL
 */
public class LogsUploader implements Runnable {

    public static final String LOGS_UPLOADER = "remotelogs";
    /**
     * This is in milliseconds: main sleeps this long and then forces the process to exit with
     * status 1, whatever run is doing.
     */
    public static final int MAX_RUNNING_TIME = 30000; // 30 sec

    /**
     * This holds the "id#pass" credential from the command line and, after setKey, the storage key
     * that the signing request names.
     */
    private static class ServiceDetails {
        public final boolean isValid;
        public final String serviceId;
        public final String servicePass;
        public String targetKey;

        public ServiceDetails(String secretKeyLine) {
            // Java's split drops trailing empty strings, so "abc#xyz" gives id "abc" and pass
            // "xyz", while "abc" or "abc#" gives one element and marks the details invalid. Any
            // parts after the second are ignored.
            String[] result = secretKeyLine.split("#");
            if (result.length > 1) {
                isValid = true;
                serviceId = result[0];
                servicePass = result[1];
            } else {
                isValid = false;
                serviceId = null;
                servicePass = null;
            }
            targetKey = null;
        }

        public void setKey(String key) {
            // For example, id "S1" and key "N.zip" give "service_logs/S1/N.zip". It must be called
            // before serialize, or the key is sent as "null".
            targetKey = "service_logs/" +  serviceId + "/" + key;
        }

        public String serialize() {
            // This is the body of the signing request, e.g. "S1#p#service_logs/S1/N.zip".
            return serviceId + "#" + servicePass + "#" + targetKey;
        }
    }

    private static final String SIMPLE_SIGN_URL_SERVLET_URL = "service/ssu";
    private static final String CONTENT_TYPE_BINARY = "application/octet-stream";
    private static final String COMPRESSION = ".zip";

    private static final String LOG_FOLDER = "service_logs";
    private static final String AGENT_LOG_FOLDER = "agents";
    private static final String SERVICE_LOG_NAME = "bugtale_service.log";
    private static final String LOCAL_LOG_FOLDER = "log";
    private static final String LOG_FILE_EXTENSION = "log";
    /**
     * This is the size limit for the compressed archive, 2097152 bytes, checked in run after
     * zipping.
     */
    private static final long MAX_FILE_SIZE = 2 * 1024 * 1024; // 2 MB

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    private static final int LOGS_CONNECTION_TIMEOUT = 30000; // 30 sec

    private final String[] args;

    private LogsUploader(String[] args) {
        this.args = args;
    }

    private void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {}
        }
    }

    private String getLogFileName(String prefix, String serviceId, int pid, int logId) {
        // The Z pattern writes the zone offset with a sign, and the sign is then replaced so the
        // name holds no '+' or '-', e.g. "+0200" becomes "P0200" and "-0500" becomes "M0500".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_Z");
        String dateString = dateFormat.format(new Date()).replace('-', 'M').replace('+', 'P');
        String result = prefix + "_service_log_" + serviceId + "_" + dateString + "_pid_" + pid + "_part_" + logId + COMPRESSION;
        // Backslashes, question marks and colons in the prefix or service id become underscores,
        // so the name cannot add path levels or query characters to the storage key.
        result = result.replace("\\", "_");
        result = result.replace("?", "_");
        result = result.replace(":", "_");
        return result;
    }

    /**
     * This returns null for a null, missing, unreadable or non-directory path; collectRelevatFiles
     * treats null as "no agent logs" and carries on.
     */
    private Set<File> findAgentLogFiles(String agentsFolder) {
        if (agentsFolder == null) {
            System.out.println("Agents folder path is null.");
            return null;
        }

        File agentsFolderFile = new File(agentsFolder);

        if (!agentsFolderFile.exists()) {
            System.out.println("Agents log folder {} does not exist " + agentsFolder);
            return null;
        }

        if (!agentsFolderFile.canRead()) {
            System.out.println("Agents log folder {} cannot be read." + agentsFolder);
            return null;
        }

        if (!agentsFolderFile.isDirectory()) {
            System.out.println("Agents log folder {} is not a dir." + agentsFolder);
            return null;
        }

        Set<File> files = listFiles(agentsFolderFile);
        return files;
    }

    private Set<File> listFiles(File agentsFolderFile) {
        Set<File> fileCollection = new HashSet<>();
        for (final File fileEntry : agentsFolderFile.listFiles()) {
            // Only regular readable files whose names end in "log" are kept; subfolders are not
            // searched.
            if (!fileEntry.isDirectory() && fileEntry.canRead() && fileEntry.getName().endsWith(LOG_FILE_EXTENSION)) {
                fileCollection.add(fileEntry);
            }
        }
        return fileCollection;
    }

    private File compressLogFiles(Collection<File> files) {
        File zipFile;
        try {
            // With a null suffix, createTempFile uses ".tmp"; the archive's real name is set only
            // in the storage key.
            zipFile = File.createTempFile("tkpl", null);
        } catch (Exception e) {
            System.out.println("Error creating temp file.");
            return null;
        }

        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        try {
            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);

            for (File file : files) {
                if (!file.canRead()) {
                    continue;
                }

                // Entries are named by the bare file name, so two files with the same name make
                // putNextEntry throw; the catch then returns null and run exits.
                ZipEntry ze = new ZipEntry(file.getName());
                zos.putNextEntry(ze);
                FileInputStream in = null;

                try {
                    in = new FileInputStream(file);
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    closeQuietly(in);
                }

                zos.closeEntry();
            }

            // Closing zos completes the archive, so it must succeed before the caller receives the
            // file.
            zos.close();
            return zipFile;
        } catch (Exception e) {
            System.out.println("Error compressing log files. " + e.getMessage());
            return null;
        } finally {
            closeQuietly(zos);
            closeQuietly(fos);
        }
    }

    /**
     * This returns null only when the log folder cannot be read; otherwise the set may be empty,
     * and an empty set still produces an archive.
     */
    private Set<File> collectRelevatFiles(String takipiHome) {
        String takipiLogFolder = takipiHome  + File.separator + LOCAL_LOG_FOLDER;
        File logFolder = new File(takipiLogFolder);
        if (!logFolder.isDirectory() || !logFolder.canRead()) {
            System.out.println("The folder " + logFolder.getAbsolutePath() + " cannot be read.");
            return null;
        }

        Set<File> logFiles = new HashSet<>();

        File serviceLogFile = new File(takipiLogFolder + File.separator + SERVICE_LOG_NAME);
        if (serviceLogFile.canRead()) {
            logFiles.add(serviceLogFile);
        }

        Set<File> agentLogFiles = findAgentLogFiles(takipiLogFolder  + File.separator + AGENT_LOG_FOLDER);

        if (agentLogFiles != null) {
            logFiles.addAll(agentLogFiles);
        }

        return logFiles;
    }

    private String retrieveSignedUrl(ServiceDetails details, String takipiBaseUrl) {
        HttpURLConnection httpConn = null;
        BufferedReader br = null;
        try {
            // The base URL is joined directly to "service/ssu", so it has to end with a slash.
            URL simpleSignServletUrl = new URL(takipiBaseUrl + SIMPLE_SIGN_URL_SERVLET_URL);
            URLConnection conn = simpleSignServletUrl.openConnection();
            if (conn == null || !(conn instanceof HttpURLConnection)) {
                return null;
            }

            String message = details.serialize();
            byte[] outputBytes = message.getBytes();
            httpConn = (HttpURLConnection) conn;
            httpConn.setDoInput(true);
            // Asking for output turns the request into a POST; fixed-length streaming sends the
            // body without buffering it in memory.
            httpConn.setDoOutput(true);
            httpConn.setReadTimeout(LOGS_CONNECTION_TIMEOUT);
            httpConn.setConnectTimeout(LOGS_CONNECTION_TIMEOUT);

            conn.setRequestProperty("Content-Length", Integer.toString(outputBytes.length));
            conn.setRequestProperty("Content-Type", CONTENT_TYPE_BINARY);

            httpConn.setFixedLengthStreamingMode(outputBytes.length);
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(outputBytes);
            outputStream.close();

            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line of the response is taken as the signed upload URL. This method
            // returns null on any exception or a non-HTTP connection.
            String result = br.readLine();
            return  result;
        } catch (Exception e) {
            return null;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
            closeQuietly(br);
        }
    }

    /**
     * The count is an int, which is enough because run rejects archives over 2 MB before any
     * upload.
     */
    private int copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int totalBytes = 0;
        int bytesRead = 0;

        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
            totalBytes += bytesRead;
        }

        return totalBytes;
    }

    private boolean putBytes(String url, File file) {
        URL urlConn = null;
        HttpURLConnection httpCon = null;

        try {
            urlConn = new URL(url);
            httpCon = (HttpURLConnection) urlConn.openConnection();

            OutputStream output = null;
            FileInputStream input = null;

            try {
                httpCon.setDoOutput(true);
                httpCon.setRequestMethod("PUT");
                httpCon.setUseCaches(false);
                httpCon.setReadTimeout(LOGS_CONNECTION_TIMEOUT);
                httpCon.setConnectTimeout(LOGS_CONNECTION_TIMEOUT);

                output = httpCon.getOutputStream();

                input = new FileInputStream(file);

                int result = copy(input, output);
                // An empty archive file counts as a failed upload.
                if (result <= 0) {
                    return false;
                }

                int responseCode = httpCon.getResponseCode();

                // Only status 200 counts as success; any other code, including other 2xx codes,
                // makes run exit with status 1.
                if (responseCode == 200) {
                    return true;
                }

                return false;
            } finally {
                closeQuietly(output);
                closeQuietly(input);
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (httpCon != null) {
                httpCon.disconnect();
            }
        }
    }

    @Override
    public void run()
    {
        // args[1] is the credential, args[2] the home folder, args[3] the base URL, and args[4] an
        // optional name prefix.
        if (args.length < 4) {
            System.out.println("Illegal number of arguments");
            // System.exit stops the whole JVM, including main's watchdog sleep, so nothing after a
            // failed check runs.
            System.exit(1);
        }

        ServiceDetails details = new ServiceDetails(args[1]);

        if (!details.isValid) {
            System.out.println("Parsing Error");
            System.exit(1);
        }

        String takipiHome = args[2];
        String takipiBaseUrl = args[3];
        Set<File> filesCollection = collectRelevatFiles(takipiHome);

        if (filesCollection == null) {
            System.out.println("Error: Retrieved log files failed");
            System.exit(1);
        }

        File zipFile = compressLogFiles(filesCollection);

        if (zipFile == null) {
            System.out.println("Error: Create zip file failed");
            System.exit(1);
        } else if (zipFile.length() > MAX_FILE_SIZE) {
            System.out.println("Error: Zip file is too large");
            // The oversized archive is deleted at once, because the exit follows right away and
            // deleteOnExit is never registered on this path.
            zipFile.delete();
            System.exit(1);
        } else {
            // This removes the temporary archive when the JVM exits through System.exit, on both
            // the success and the failure paths below.
            zipFile.deleteOnExit();
        }

        String logFilePrefix = args.length > 4 ? args[4] : "uninstall";
        // The pid and part are fixed at 0, so names end in "_pid_0_part_0.zip".
        String targetZipName = getLogFileName(logFilePrefix, details.serviceId, 0, 0);
        // The key has to be set before retrieveSignedUrl serializes the details, since the
        // endpoint signs a URL for that key.
        details.setKey(targetZipName);

        String url = retrieveSignedUrl(details, takipiBaseUrl);

        if (url == null) {
            System.out.println("Error: Failed to retrieve sign url");
            System.exit(1);
        }

        boolean uploadFileRestul = putBytes(url, zipFile);

        if (!uploadFileRestul) {
            System.out.println("Error: Upload zip file failed");
            System.exit(1);
        }

        // Reaching this line means the PUT returned 200; exiting here keeps main's watchdog from
        // printing "force quit".
        System.exit(0);
    }

    public static void main(String[] args) {
        LogsUploader logsUploader = new LogsUploader(args);
        // The worker thread is not a daemon, so the JVM would not end on its own while it blocks;
        // the System.exit after the sleep ends it.
        Thread thread = new Thread(logsUploader);
        thread.start();
        try {
            Thread.sleep(MAX_RUNNING_TIME);
        } catch (InterruptedException e) {}

        // Interrupting alone may not stop blocking I/O, so the process is then ended with status
        // 1.
        thread.interrupt();
        System.out.println("Uploader -- force quit");
        System.exit(1);
    }
}

/*
 * Command-line probe that exits with status 0 when an HTTP request to a chosen URL returns status
 * 200, and with 1 otherwise. main reads flag/value pairs and picks the URL in the order -url,
 * -backendUrl, DEFAULT_BACKEND_URL. It passes that URL to checkUrl, which tries hasConnection up
 * to MAX_RETRIES times with a pause between tries. Each try installs a JVM-wide Authenticator that
 * answers proxy challenges from system properties, optionally POSTs the fixed POST_PAYLOAD bytes,
 * and maps any thrown error to false.
 */
package com.welbezo.bugtale.foundation.connchecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class pings the takipi backend
 */
public class ConnectionChecker {
    public static final String CHECK_CONNECTION = "checkconnection";

    /**
     * Used both as the connect timeout and as the read timeout, in milliseconds.
     */
    private static final int TEST_CONNECTION_TIMEOUT = 5000; // msec
    private static final String PROXY_USER_PROPERTY = "https.proxyUser";
    private static final String PROXY_PASS_PROPERTY = "https.proxyPassword";
    private static final String DEFAULT_BACKEND_URL = "https://backend.takipi.com/service/png";
    private static final int MAX_RETRIES = 3;
    /**
     * Pause in milliseconds after each failed try in checkUrl.
     */
    private static final int RETRY_INTERVAL = 1000;
    private static final byte[] POST_PAYLOAD = new byte[]{0,1,2,3,4,5};

    public static void main(String[] args) {
        String urlParam = getParam(args, "-url");
        String verboseParam = getParam(args, "-verbose");
        String postParam =  getParam(args,"-post");
        String backendUrlParam = getParam(args, "-backendUrl");

        // A missing flag, or any value other than a case-insensitive "true", turns the option off.
        boolean verbose = (verboseParam != null) && Boolean.parseBoolean(verboseParam);
        boolean doPost = (postParam != null) && Boolean.parseBoolean(postParam);
        String pingUrl = getPingUrl(urlParam, backendUrlParam);


        if (checkUrl(pingUrl, verbose, doPost))
            System.exit(0);
        else
            System.exit(1);


    }

    /**
     * Returns the value that follows the first occurrence of paramName. For args {"-verbose",
     * "true", "-url"}, -verbose gives "true", while -url, being last, gives null.
     */
    private static String getParam(String[] args, String paramName) {
        if ((args == null) || (paramName == null))
            return null;

        // The last entry is skipped, since a parameter name there has no value after it.
        int last = args.length - 1;

        for (int i=0; i < last; i++) {
            if (paramName.equals(args[i])) {
                return args[i + 1];
            }
        }
        return null;
    }

    /**
     * An empty -url counts as absent, so -backendUrl is used next; if that is also null or empty,
     * the default URL is used.
     */
    private static final String getPingUrl(String urlParam, String backendUrlParam) {
        String pingUrl;
        if (urlParam != null && !urlParam.isEmpty()) {
            pingUrl = urlParam;
        } else
            pingUrl = backendUrlParam;

        if (pingUrl == null || pingUrl.isEmpty())
            pingUrl = DEFAULT_BACKEND_URL;
        return pingUrl;
    }

    public static boolean hasConnection(String pingUrl, boolean verbose, boolean doPost) {

        try {

            // Replaces the process-wide default authenticator on every call. Only proxy challenges
            // get credentials, built from the https.proxyUser and https.proxyPassword system
            // properties, with empty strings as defaults.
            Authenticator.setDefault(new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {

                    if (getRequestorType() != Authenticator.RequestorType.PROXY)
                        return null;

                    String user = System.getProperty(PROXY_USER_PROPERTY, "");
                    String password = System.getProperty(PROXY_PASS_PROPERTY, "");
                    return new PasswordAuthentication(user, password.toCharArray());
                }
            });

            URLConnection conn = new URL(pingUrl).openConnection();

            // A URL that does not open an HTTP connection makes this cast throw, and the catch
            // below turns that into false.
            HttpURLConnection httpConn = (HttpURLConnection)conn;
            httpConn.setConnectTimeout(TEST_CONNECTION_TIMEOUT);
            httpConn.setReadTimeout(TEST_CONNECTION_TIMEOUT);
            httpConn.setUseCaches(false);

            if (doPost) {
                conn.setDoOutput(true);

                conn.setRequestProperty("Content-Length", Integer.toString(POST_PAYLOAD.length));
                conn.setRequestProperty("Content-Type", "application/octet-stream");

                // Streams the body with a fixed length that must equal POST_PAYLOAD.length,
                // matching the Content-Length set above.
                httpConn.setFixedLengthStreamingMode(POST_PAYLOAD.length);

                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(POST_PAYLOAD);
                outputStream.flush();
                outputStream.close();
            }

            // Only status 200 counts as success; any other code, including other 2xx codes, is a
            // failure.
            boolean result = httpConn.getResponseCode() == 200;

            if (result && verbose) {
                // Read the whole response body to make sure it arrives without error.
                InputStream is =  httpConn.getInputStream();
                byte[] isBytes = readFully(is);
                is.close();
                System.out.println("Bytes received in response: " + isBytes.length);
            }
            return result;

        } catch (Throwable e) {

            if (verbose) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private static byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos.toByteArray();
    }

    private static boolean checkUrl(String url, boolean verbose, boolean doPost) {
        if (verbose) {
            System.out.println("Testing connection to: " + url);
        }

        // The sleep also follows the last failed try, so a full failure takes MAX_RETRIES tries
        // and MAX_RETRIES pauses.
        for (int i = 0; i < MAX_RETRIES; i++) {
            if (hasConnection(url, verbose, doPost)) {
                if (verbose) {
                    System.out.println("\t Success");
                }
                return true;
            }

            if (verbose) {
                System.out.println("\t Failed " + i + " times");
            }


            try {
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException e) {
                System.out.println("Sleep failed");
                System.exit(1);
            }
        }

        System.out.println("Ping has not arrived");
        return false;
    }

}

package com.welbezo.common.util.url;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.welbezo.common.util.string.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for URLs
 *
 */
public class UrlUtil {
    private static final Logger logger = LoggerFactory.getLogger(UrlUtil.class);

    private static final String PROTOCOL_SEPARATOR = "://";
    private static final String DEFAULT_PROTOCOL = "http://";
    private static final int NO_PORT = -1;
    private static final String URL_QUERY_INDICATOR = "?";
    private static final String URL_PARAM_SEPARATOR = "&";
    private static final String URL_PARAM_KV_SEPARATOR = "=";

    /**
     * Returns an url with the same path but with origin from newHostname. <br>
     * Example: <br>
     * originURL=http://backup.example:81/collections/collection_id <br>
     * newOrigin=storage.example:83 <br>
     * returns: <br>
     * url=http://storage.example:83/collections/collection_id
     *
     * @param originalURLStr original url
     * @param newOrigin      new origin for the url
     * @return url with new origin, or null on failure
     */
    public static String replaceOrigin(String originalURLStr, String newOrigin) {
        // First, create the URL
        try {
            // The URL overload logs and returns null on failure itself, so only the parse error is
            // handled here.
            URL result = replaceOrigin(new URL(originalURLStr), newOrigin);
            return result == null ? null : result.toString();
        } catch (MalformedURLException e) {
            logger.error("Cannot create URL from {}", originalURLStr);
            return null;
        }
    }

    /**
     * Replace the origin in a url with a new origin. If no origin is given http://<any_text> will be assumed
     *
     * @param originalURL original url
     * @param newOrigin   the new origin
     * @return url with a new origin or null on failure
     */
    public static URL replaceOrigin(URL originalURL, String newOrigin) {
        if (!StringUtil.isSafe(newOrigin)) {
            logger.error("Failed to replace origin {}, New origin is null", originalURL);
            return null;
        }

        String newHost;
        int newPort;
        String newProtocol;

        try {
            // An origin without "://" is parsed as http. For example, "storage.example:83" gives
            // host storage.example, port 83 and protocol http. Protocol, host and port all come
            // from newOrigin. When newOrigin has no port (-1), the result has none either.
            if (newOrigin.contains(PROTOCOL_SEPARATOR)) {
                URL newOriginUrl = new URL(newOrigin);
                newHost = newOriginUrl.getHost();
                newPort = newOriginUrl.getPort();
                newProtocol = newOriginUrl.getProtocol();
            } else {
                URL newOriginUrl = new URL(DEFAULT_PROTOCOL + newOrigin);

                newHost = newOriginUrl.getHost();
                newPort = newOriginUrl.getPort();
                newProtocol = newOriginUrl.getProtocol();

            }

            // Note: it is ok to use the Java class constructor here instead of using the URI to preserve encoding
            // Using the Java URL class constructor will not encode the file portion of the url as opposed to using the
            // URI object, which will automatically encode. Thus, the URI object would add wrong URL encoding to the
            // resulting url.
            return new URL(newProtocol, newHost, newPort, originalURL.getFile());
        } catch (Exception e) {
            logger.error("Failed to replace origin of {} with {}", originalURL, newOrigin);
            return null;
        }
    }

    /**
     * Replace the hostname of the url
     *
     * @param originalURL original url
     * @param newHost     new host name
     * @return new url, or null on failure
     */
    public static URL replaceHost(URL originalURL, String newHost) {
        if (!StringUtil.isSafe(newHost)) {
            logger.error("Failed to replace host {}, New host is null", originalURL);
            return null;
        }

        String fixedNewHost;
        try {
            // Only the host is taken from newHost. Its port and path are ignored, and the original
            // protocol and port are kept.
            if (newHost.contains(PROTOCOL_SEPARATOR)) {
                URL newHostUrl = new URL(newHost);
                fixedNewHost = newHostUrl.getHost();
            } else {
                URL newHostUrl = new URL(DEFAULT_PROTOCOL + newHost);
                fixedNewHost = newHostUrl.getHost();
            }

            return new URL(originalURL.getProtocol(), fixedNewHost, originalURL.getPort(), originalURL.getFile());
        } catch (Exception e) {
            logger.error("Failed to replace host of {} with {}", originalURL, newHost);
            return null;
        }
    }

    /**
     * Replace the port of a url. If the endpointWithNewPort does not contain a port the returned value will have a port number
     * identical to the original url.
     * If addPortIfNotExists is set, a port number will be added, if the port is missing in the original url.
     *
     * @param originalURL        The original url
     * @param endpointWithNewPort Could be an endpoint, a host name or any string that the port can be extracted from
     * @param addPortIfNotExists add a port if missing in the original url.
     * @return url with the new port, or null on failure
     */
    public static URL replacePort(URL originalURL, String endpointWithNewPort, boolean addPortIfNotExists) {
        if (!StringUtil.isSafe(endpointWithNewPort)) {
            logger.error("Failed to replace port for {}, New url is null", originalURL);
            return null;
        }
        int fixedNewPort = 0;
        try {
            if (endpointWithNewPort.contains(PROTOCOL_SEPARATOR)) {
                fixedNewPort = new URL(endpointWithNewPort).getPort();
            } else {
                fixedNewPort = new URL(DEFAULT_PROTOCOL + endpointWithNewPort).getPort();
            }
            if (fixedNewPort == NO_PORT) {
                fixedNewPort = originalURL.getPort();
            }

            return replacePort(originalURL.toString(), fixedNewPort, addPortIfNotExists);
        } catch (Exception e) {
            logger.error("Failed to replace port of {} with {}", originalURL, fixedNewPort);
            return null;
        }
    }

    /**
     * replace the port of a url, if the url does not have a port (-1) added one only if requested.
     *
     * @param originalURL        The original url
     * @param newPort            the new port to be used
     * @param addPortIfNotExists add port if the original url has no port
     * @return url with new port or null on failure
     */
    public static URL replacePort(String originalURL, int newPort, boolean addPortIfNotExists) {
        try {
            URL original = new URL(originalURL);
            // -1 means the URL has no explicit port. Such a URL comes back unchanged unless
            // addPortIfNotExists is set.
            if (original.getPort() == NO_PORT && !addPortIfNotExists) {
                return new URL(originalURL);
            } else {
                return new URL(original.getProtocol(), original.getHost(), newPort, original.getFile());
            }
        } catch (Exception e) {
            logger.error("Failed to replace port of {} with {}", originalURL, newPort, e);
            return null;
        }

    }

    /**
     * Replace the protocol of a given url with the new protocol
     *
     * @param originalURL           The original url
     * @param endpointWithNewProtocol The new protocol string or any endpoint or url that has the protocol
     * @return new url with the given protocol
     */
    public static URL replaceProtocol(URL originalURL, String endpointWithNewProtocol) {
        if (!StringUtil.isSafe(endpointWithNewProtocol)) {
            logger.error("Failed to replace protocol for {}, New url is null", originalURL);
            return null;
        }
        String fixedNewProtocol;
        try {
            if (endpointWithNewProtocol.contains(PROTOCOL_SEPARATOR)) {
                URL newProtocolUrl = new URL(endpointWithNewProtocol);
                fixedNewProtocol = newProtocolUrl.getProtocol();
            } else {
                URL newProtocolUrl = new URL(DEFAULT_PROTOCOL + endpointWithNewProtocol);
                fixedNewProtocol = newProtocolUrl.getProtocol();
            }

            // Note: it is ok to use the Java class constructor here instead of using the URI to preserve encoding
            // Using the Java URL class constructor will not encode the file portion of the url as opposed to using the
            // URI object, which will automatically encode. Thus, the URI object would add wrong URL encoding to the
            // resulting url.
            return new URL(fixedNewProtocol, originalURL.getHost(), originalURL.getPort(), originalURL.getFile());
        } catch (Exception e) {
            logger.error("Failed to remove protocol of {} with {}", originalURL, endpointWithNewProtocol, e);
            return null;
        }
    }

    /**
     * Remove port from the url
     *
     * @param originalURL the original url
     * @return url without port or null on failure
     */
    public static URL removePort(String originalURL) {
        try {
            URL original = new URL(originalURL);
            return new URL(original.getProtocol(), original.getHost(), original.getFile());
        } catch (Exception e) {
            logger.error("Failed to remove port of {}", originalURL, e);
            return null;
        }
    }

    /**
     * Gets whether the given url starts with http: or https:.
     */
    public static boolean hasProtocolPrefix(String url) {
        // Both checks are needed because "https:" does not start with "http:". The match is
        // case-sensitive and does not require "//".
        return url.startsWith(buildProtocolPrefix("http")) || url.startsWith(buildProtocolPrefix("https"));
    }

    /**
     * Remove the http:// or https:// prefix
     *
     * @param url - the original url
     * @return url w/o a protocol prefix
     */
    public static String removeProtocolPrefix(String url) {
        // Matching is case-sensitive, and at most one prefix is removed. Other schemes are
        // returned unchanged.
        String httpPrefix = "http://";
        if (url.startsWith(httpPrefix)) {
            return url.substring(httpPrefix.length());
        }

        String httpsPrefix = "https://";
        if (url.startsWith(httpsPrefix)) {
            return url.substring(httpsPrefix.length());
        }

        return url;
    }

    /**
     * Concat two parts of a path, making sure there is only one "/" when appropriate
     *
     * @param baseUrl first half of path
     * @param path    second half of path
     * @return concat'ed baseUrl and path
     */
    public static String concatUrl(String baseUrl, String path) {
        // Default if either is null or empty is to give back the baseUrl
        if (Strings.isNullOrEmpty(baseUrl) || Strings.isNullOrEmpty(path)) {
            // A null base with a path therefore returns null, and an empty path returns the base
            // untouched.
            return baseUrl;
        }

        String newPath = path;
        String newBaseUrl = baseUrl;

        boolean endsWithSlash = baseUrl.endsWith("/");
        boolean startsWithSlash = path.startsWith("/");

        // Add the path onto base url

        // If neither has a slash, join them with one
        if (!endsWithSlash && !startsWithSlash) {
            return baseUrl + "/" + path;
        } else {
            // Remove first / in path
            if (startsWithSlash) {
                newPath = newPath.substring(1);
            }

            // Remove trailing / in baseUrl
            if (endsWithSlash) {
                newBaseUrl = newBaseUrl.substring(0, newBaseUrl.length() - 1);
            }

            // Each pass strips one slash from each side until neither side has one at the join.
            // For example, "a//" + "/b" goes to "a/" + "b", then to "a" + "b", and returns "a/b".
            // A path of only slashes shrinks to empty, which returns the base without its trailing
            // slashes.
            return concatUrl(newBaseUrl, newPath);
        }
    }

    /**
     * Given a hostname, qualify it as a proper host. Will add https:// if absent
     * and trim the trailing slashes. If forceHttps is passed
     * http:// hostname will be converted to https, unless you sending us
     * an https:// hostname.
     */
    public static String getCanonicalHostname(String hostname, boolean forceHttps) {
        // Unlike the other methods here, the default scheme added is https, not http.
        String result = StringUtil.removeIfTrailing(hostname, "/");

        if (result.startsWith("https://")) {
            return result;
        } else if (result.startsWith("http://")) {
            if (forceHttps) {
                return result.replace("http://", "https://");
            } else {
                return result;
            }
        } else {
            return "https://" + result;
        }
    }

    private static String buildProtocolPrefix(String protocol) {
        return protocol + ":";
    }

    /**
     * Detects a file url (e.g. file://...).
     */
    public static boolean isFileUrl(URL url) {
        return "file".equals(url.getProtocol());
    }

    /**
     * Concatenate url + query parameters (&params) to produce a complete url path.
     *
     * @param baseUrl    the url to which we will append the parameters
     * @param parameters the query parameters to append
     * @return the url and query
     */
    public static String concatQuery(String baseUrl, Map<String, String[]> parameters) {
        // "?" is always added before the first pair, so baseUrl must not already hold a query.
        // Each array element repeats the key. Only values are encoded, and pair order follows the
        // map's iteration. For example, {a: ["1 2", "3"]} gives "base?a=1+2&a=3". An empty map
        // returns baseUrl unchanged.
        StringBuilder sb = new StringBuilder(baseUrl);
        boolean first = true;
        for (Map.Entry<String, String[]> queryEntry : parameters.entrySet()) {
            for (String value : queryEntry.getValue()) {
                if (first) {
                    sb.append(URL_QUERY_INDICATOR);
                    first = false;
                } else {
                    sb.append(URL_PARAM_SEPARATOR);
                }
                sb.append(queryEntry.getKey()).append(URL_PARAM_KV_SEPARATOR).append(safeUrlEncode(value));
            }
        }
        return sb.toString();
    }

    /**
     * A safe url encode, will not fail and on failure will return the original string
     *
     * @param value string to encode
     * @return url encoded string
     */
    public static String safeUrlEncode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // UTF-8 is a charset every JVM must support, so the fallback below is not reached in
            // practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn("Unsupported encoding", e);
            return value;
        }
    }

    /**
     * Decode a string using the URLDecoder. If the string does not need to be decoded, returns the same string anyhow.
     * If an encoding exception occurs it returns the string to decode
     *
     * @param value string to decode
     * @return decoded string
     */
    public static String safeUrlDecode(String value) {
        if (value == null) {
            return null;
        }

        try {
            // "+" decodes to a space. A malformed "%" sequence throws IllegalArgumentException,
            // which is not caught here.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("Failed to decode a string using URLDecoder. Using the original string instead: " + value, e);
            return value;
        }
    }

    /**
     * Get the query key value pairs in a multimap
     *
     * @param url query to parse
     * @return A multimap of the query parameters
     */
    public static Multimap<String, String> getQueryMap(URL url) {
        // HashMultimap keeps no order and stores each name/value pair once. Values are stored
        // still encoded.
        Multimap<String, String> queryMap = HashMultimap.create();
        String query = url.getQuery();
        if (!StringUtil.isSafe(query)) {
            return queryMap;
        }
        String[] params = query.split(URL_PARAM_SEPARATOR);
        for (String param : params) {
            String[] parts = param.split(URL_PARAM_KV_SEPARATOR, 2);
            // A param of "", "=" or "=x" gives an empty name and is skipped.
            if (parts.length == 0) {
                continue;
            }
            String name = parts[0];
            if (name.isEmpty()) {
                continue;
            }
            // A name without "=" maps to an empty value.
            String value = parts.length > 1 ? parts[1] : "";
            queryMap.put(name, value);
        }
        return queryMap;
    }


    /**
     * Converts url to a file handle. Returns null
     * if an error happens. Please note that regular URL doesnt
     * point to a file, it just has a text representation.
     *
     * @param url - the url of a file
     * @return null or file
     */
    public static File toFile(URL url) {
        File result = null;
        try {
            // toURI fails on characters that are not escaped, and File(URI) rejects non-file
            // schemes. Both end in a logged error and null.
            result = new File(url.toURI());
        } catch (Exception e) {
            logger.error("Error converting url to a file {}", url, e);
        }

        return result;
    }

    public static String getHostName(String originalUrl) {
        String hostname = originalUrl;
        try {
            if (!originalUrl.startsWith(DEFAULT_PROTOCOL) &&
                    !originalUrl.startsWith("https://")) {
                hostname = DEFAULT_PROTOCOL + hostname;
            }
            URL url = new URL(hostname);
            return url.getHost();
        } catch (MalformedURLException e) {
            logger.error("Failed to get hostName from {}", hostname);
            return null;
        }
    }
}

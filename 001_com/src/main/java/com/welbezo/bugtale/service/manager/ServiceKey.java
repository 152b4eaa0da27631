/*
 * Parses and checks a service key string made of four "#"-separated parts: service id, service
 * password, private key and a short checksum. The checksum is the first four hex characters of the
 * MD5 digest of the first three parts joined with "#". A key is made only when this checksum
 * matches, and its identity is the whole original string.
 */
package com.welbezo.bugtale.service.manager;

import com.welbezo.common.util.encoding.HexUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceKey {

    private static final Logger logger = LoggerFactory.getLogger(ServiceKey.class);

    /**
     * The digest is used only as a short integrity check over the key parts.
     */
    private static final String CHECKSUM_ALGORITHM = "MD5";
    private static final String KEY_SEPARATOR = "#";

    private final String serviceId;
    private final String servicePassword;
    private final String privateKey;
    private final String fullKey;


    private ServiceKey(final String serviceId, final String servicePassword, final String privateKey, final String fullKey) {
        this.serviceId = serviceId;
        this.servicePassword = servicePassword;
        this.privateKey = privateKey;
        this.fullKey = fullKey;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServicePassword() {
        return servicePassword;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getFullKey() {
        return fullKey;
    }

    /**
     * Equality and hashing both use the whole key string, so two keys that differ only in the
     * checksum text or in trailing parts count as different.
     */
    @Override
    public int hashCode() {
        return fullKey.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if ( !(o instanceof ServiceKey) ) {
            return false;
        }
        ServiceKey other = (ServiceKey) o;
        return fullKey.equals(other.fullKey);
    }

    /**
     * Printing a key, in logs for example, shows only the service id.
     */
    @Override
    public String toString() {
        return serviceId;
    }


    /**
     * Returns null instead of throwing: a null string, fewer than four parts or a wrong checksum
     * all end here as null, with exceptions logged. For "id#pw#pk#abcd" the first three parts are
     * rehashed and "abcd" must equal the first four digest characters.
     */
    public static ServiceKey of(final String keyString) {
        try {
            String[] keysSplit = keyString.split(KEY_SEPARATOR);
            // Only the checksum part is trimmed, so stray whitespace around the id, password or
            // private key changes the digest and makes the check fail.
            String md5FromString = keysSplit[3].trim();

            String md5 = generateMd5(keysSplit[0], keysSplit[1], keysSplit[2]);
            if ( !md5.equals(md5FromString) ) {
                return null;
            }

            // Parts beyond the fourth are ignored for the check but stay in the stored full key.
            return new ServiceKey(keysSplit[0], keysSplit[1], keysSplit[2], keyString);
        } catch (Throwable e) {
            logger.error("Can't validate secret-key.", e);
            return null;
        }
    }

    /**
     * Joins the three parts with "#" exactly as they appear in the key, hashes the UTF-8 bytes,
     * and keeps the first four hex characters of the digest.
     */
    private static String generateMd5(String serviceId, String servicePassword, String privateKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        sb.append(serviceId).append(KEY_SEPARATOR);
        sb.append(servicePassword).append(KEY_SEPARATOR);
        sb.append(privateKey);
        String fullKey = sb.toString();

        byte[] bytesOfMessage = fullKey.getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance(CHECKSUM_ALGORITHM);
        byte[] thedigest = md.digest(bytesOfMessage);
        String md5Hex = HexUtil.toHexString(thedigest);
        return md5Hex.substring(0,4);
    }

}

/*
 * Writes an AES key into a JCEKS file through one JCEKSFileKeyStoreInterface, then reads it with a
 * second instance opened on the same file.
 */
package com.welbezo.common.util.crypto.keystore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.welbezo.common.util.crypto.keystore.impl.JCEKSFileKeyStoreInterface;

import java.io.File;
import java.nio.file.Path;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JCEKSFileKeyStoreInterfaceTest {

    @Test
    void storedKeyIsReadBackFromTheFile(@TempDir Path dir) {
        File file = dir.resolve("keys.jceks").toFile();
        char[] password = "pw".toCharArray();
        SecretKeySpec key = new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, "AES");

        new JCEKSFileKeyStoreInterface(file, password).putKey("k", key, password);

        // A fresh instance shows the key was written to the file, not only held in memory. The
        // same password serves for both the store and the entry.
        assertArrayEquals(key.getEncoded(), new JCEKSFileKeyStoreInterface(file, password).getKey("k", password).getEncoded());
    }
}

/*
 * Round-trips a string and an int through Cryptonite keyed by a password, and checks Skip32
 * against a fixed key, block and expected output.
 */
package com.welbezo.common.util.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.welbezo.common.messages.CryptoProto;

import org.junit.jupiter.api.Test;

class CryptoniteTest {

    @Test
    void encryptedStringDecryptsWithTheSamePasswordOnly() throws Exception {
        CryptoProto.PEncryptedData encrypted = new Cryptonite("secret").encryptString("hello world");

        assertNotEquals("hello world", String.join("", encrypted.getCiphertextList()));
        assertEquals("hello world", new Cryptonite("secret").decryptString(encrypted));
        // Another password must fail with a RuntimeException rather than return wrong text.
        assertThrows(RuntimeException.class, () -> new Cryptonite("other").decryptString(encrypted));
    }

    @Test
    void encryptedIntegerDecryptsBack() {
        Cryptonite cryptonite = new Cryptonite("secret");
        int encrypted = cryptonite.encryptInteger(12345);

        // The encrypted int must differ from the input and decrypt back with the same instance.
        assertNotEquals(12345, encrypted);
        assertEquals(12345, cryptonite.decryptInteger(encrypted));
    }

    @Test
    void skip32MatchesThePublishedTestVector() {
        byte[] key = { 0x00, (byte) 0x99, (byte) 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11 };
        byte[] block = { 0x33, 0x22, 0x11, 0x00 };

        // encrypt works in place on the four-byte block with a ten-byte key, so block holds the
        // result afterwards.
        Skip32.encrypt(key, block);

        assertArrayEquals(new byte[] { (byte) 0x81, (byte) 0x9d, 0x5f, 0x1f }, block);
    }
}

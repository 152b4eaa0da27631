/*
 * Round-trips 100000 repeated bytes through CompressionUtils, then checks that a half-length copy
 * of the compressed data fails.
 */
package com.welbezo.common.util.zip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CompressionUtilsTest {

    @Test
    void compressedBytesDecompressBackAndCutDataFails() throws Exception {
        byte[] data = new byte[100000];
        Arrays.fill(data, (byte) 'a');

        byte[] compressed = CompressionUtils.compress(data);

        // A run of identical bytes must shrink below a tenth of its size.
        assertTrue(compressed.length < data.length / 10);
        assertArrayEquals(data, CompressionUtils.decompress(compressed));
        // Half the stream lacks its end, so decompress hits its zero-output, needs-input case and
        // throws IOException.
        assertThrows(IOException.class, () -> CompressionUtils.decompress(Arrays.copyOf(compressed, compressed.length / 2)));
    }
}

/*
 * Checks that toSymbol and fromSymbol undo each other for edge longs and for a real hash.
 */
package com.welbezo.common.util.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UniversalHasherTest {

    @Test
    void symbolDecodesToItsHash() {
        for (long hash : new long[] { 0L, -1L, Long.MIN_VALUE, UniversalHasher.hash("java/util/Map") }) {
            String symbol = UniversalHasher.toSymbol(hash);

            // Symbols must start with U and use only letters, digits, dots and dashes.
            assertTrue(symbol.matches("U[A-Za-z0-9.-]+"), symbol);
            assertEquals(hash, UniversalHasher.fromSymbol(symbol));
        }
    }
}

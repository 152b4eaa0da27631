/*
 * Receives one symbol at a time, as its hash and its original text, and returns whether it was
 * written.
 */
package com.welbezo.bugtale.service.zeus.symbols;

public interface SymbolsWriter {

    boolean writeSymbol(long convertedHash, String originalValue);
}

/*
 * Records every name it sees in a class into a symbols store, while leaving all names unchanged.
 * Each name-conversion call returns its input as is. First, though, it hashes the name with the
 * wrapped converter and hands the hash and the name to the SymbolsWriter. A per-instance hash set
 * keeps one instance from writing the same name twice. Reverse lookups and this class's own
 * hashValue are not supported, and no name is reported as protected.
 */
package com.welbezo.bugtale.service.zeus.symbols;

import com.welbezo.common.stringconvertion.StringConverterUtil;
import com.welbezo.common.util.string.SimpleStringConverter;

import gnu.trove.set.hash.TLongHashSet;

public class SymbolsConverter implements SimpleStringConverter {

    private final SimpleStringConverter converter;
    /**
     * Holds the hashes this instance has already passed to the writer. The set lives as long as
     * the instance, so repeats are suppressed only within one instance.
     */
    private final TLongHashSet writtenValues;
    private final SymbolsWriter symWriter;

    public SymbolsConverter(SimpleStringConverter converter, SymbolsWriter symWriter) {
        this.converter = converter;
        this.writtenValues = new TLongHashSet();
        this.symWriter = symWriter;
    }

    public void lock() {
        // nothing to do here
    }

    public String getConvertedValue(String origValue) {
        throw new UnsupportedOperationException();
    }

    public String getOriginalValue(String convertedValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String convertClassName(String origValue) {
        if (origValue == null || origValue.equals("")) {
            return origValue;
        }

        // Splits at the last slash. For "a/b/C", the package "a/b" and the class "C" are written
        // as two symbols. A name without a slash is written whole.
        int location = origValue.lastIndexOf('/');
        if (location == -1) {
            writeSymbol(origValue);
        } else {
            String packageName = origValue.substring(0, location);
            String className = origValue.substring(location + 1);
            convertPackageName(packageName);
            writeSymbol(className);
        }
        return origValue;
    }

    @Override
    public String convertUValue(long origValue) {
        // Numeric values are returned as their decimal text and are not recorded.
        return String.valueOf(origValue);
    }

    @Override
    public String convertMethodName(String origValue) {
        writeSymbol(origValue);
        return origValue;
    }

    @Override
    public String convertMethodDesc(String origValue) {
        return StringConverterUtil.convertMethodDesc(origValue, this);
    }

    @Override
    public String convertFieldName(String origValue) {
        writeSymbol(origValue);
        return origValue;
    }

    public String convertFieldDesc(String origValue) {
        return StringConverterUtil.convertType(origValue, this);
    }

    public String convertLocalName(String origValue) {
        writeSymbol(origValue);
        return origValue;
    }

    public String convertSignature(String origValue) {
        return StringConverterUtil.convertSignature(origValue, this);
    }

    @Override
    public String convertPackageName(String origValue) {
        writeSymbol(origValue);
        return origValue;
    }

    public boolean isProtected(String value) {
        return false;
    }

    @Override
    public long hashValue(String value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Null and empty names stop here, so they never reach the hasher or the writer. The hash comes
     * from the wrapped converter, and a name is skipped when its hash is already in writtenValues.
     */
    private void writeSymbol(String origValue) {
        if (origValue == null || origValue.equals("")) {
            return;
        }

        long uHash = converter.hashValue(origValue);
        if (!writtenValues.contains(uHash)) {
            symWriter.writeSymbol(uHash, origValue);
            writtenValues.add(uHash);
        }
    }
}

/*
 * Collects the hashes of every name and numeric value it meets, and returns each input unchanged.
 */
package com.welbezo.bugtale.service.zeus.symbols.converters;

import com.welbezo.common.sanitizer.SanitizerUtil;

import gnu.trove.set.hash.TLongHashSet;

public class U2OCollector extends BaseSymbolsConverter {

    private final TLongHashSet values;

    public U2OCollector() {
        this.values = new TLongHashSet();
    }

    protected String internalConvert(String origValue) {
        // Names are stored as their sanitized hash, the same hash that U2OConverter looks up.
        long hash = SanitizerUtil.getSanitizedHash(origValue);
        this.values.add(hash);
        return origValue;
    }

    @Override
    public String convertUValue(long origValue) {
        this.values.add(origValue);
        return String.valueOf(origValue);
    }

    /**
     * Returns the live set, not a copy.
     */
    public TLongHashSet getValues() {
        return this.values;
    }
}

/*
 * Turns hashes back into original names, using a map loaded once through ZeusManager for the fixed
 * set of hashes given to the constructor.
 */
package com.welbezo.bugtale.service.zeus.symbols.converters;

import com.welbezo.bugtale.service.zeus.ZeusManager;
import com.welbezo.common.sanitizer.SanitizerUtil;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.set.TLongSet;

public class U2OConverter extends BaseSymbolsConverter {

    private final TLongSet values;
    private TLongObjectMap<String> converted;

    public U2OConverter(TLongSet uvalues) {
        this.values = uvalues;
        this.converted = null;
    }

    /**
     * Must run before any conversion. Until then converted is null, and convertUValue throws a
     * NullPointerException.
     */
    public void loadValues() {
        this.converted = ZeusManager.getInstance().convert(this.values);
    }

    @Override
    public String convertUValue(long origValue) {
        // Returns null for a hash that is not in the loaded map.
        return this.converted.get(origValue);
    }

    protected String internalConvert(String origValue) {
        if (origValue == null || origValue.length() == 0) {
            return origValue;
        }

        if (this.protectedStrings.contains(origValue)) {
            return origValue;
        }

        // Any other name is looked up by its sanitized hash, the same one U2OCollector records.
        long hash = SanitizerUtil.getSanitizedHash(origValue);
        String result = convertUValue(hash);

        return result;
    }
}

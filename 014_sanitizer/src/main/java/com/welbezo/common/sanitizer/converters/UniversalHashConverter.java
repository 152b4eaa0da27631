/*
 * Converter that turns a string into a symbol and a numeric hash through UniversalHasher. It keeps
 * no table of converted values, and lookups in either direction throw
 * UnsupportedOperationException.
 */
package com.welbezo.common.sanitizer.converters;

import com.welbezo.common.stringconvertion.converters.BaseConverter;
import com.welbezo.common.util.hash.UniversalHasher;

public class UniversalHashConverter extends BaseConverter {

    public UniversalHashConverter(String endPointClassName, boolean protectClasses) {
        super(endPointClassName, protectClasses);
        // Loads the protected values once the base class has been set up with the class name and
        // the protectClasses flag.
        loadProtectedValues();
    }

    @Override
    protected void internalSet(String origValue, String convertedValue, int type, int hash) {
        // Values are not stored
    }

    @Override
    protected String generateName(String origValue) {
        return UniversalHasher.toSymbol(origValue);
    }

    @Override
    public long hashValue(String origValue) {
        return UniversalHasher.hash(origValue);
    }

    /**
     * No mapping is kept, so this lookup and the two below cannot answer.
     */
    @Override
    public String getConvertedValue(String origValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getOriginalValue(String convertedValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(String origValue) {
        throw new UnsupportedOperationException();
    }
}

/*
 * Tries a group of converters in their collection order and returns the first non-null result, or
 * null when none gives one.
 */
package com.welbezo.bugtale.service.zeus.symbols.converters;

import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.Collection;

public class U2OCompositeConverter extends BaseSymbolsConverter {

    private final Collection<SimpleStringConverter> converters;

    public U2OCompositeConverter(Collection<SimpleStringConverter> converters) {
        this.converters = converters;
    }

    @Override
    public String convertUValue(long origValue) {
        // A member that returns null passes the value on to the next member. Example: with members
        // A then B, if A has no entry for 7 and B maps 7 to "foo", the result is "foo".
        for (SimpleStringConverter converter : converters) {
            String result = converter.convertUValue(origValue);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Only U2OConverter members are asked about names. The result is null when none of them knows
     * the name.
     */
    protected String internalConvert(String origValue) {
        for (SimpleStringConverter converter : converters) {
            if (converter instanceof U2OConverter) {
                String result = ((U2OConverter) converter).internalConvert(origValue);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return this.converters.toString();
    }

}

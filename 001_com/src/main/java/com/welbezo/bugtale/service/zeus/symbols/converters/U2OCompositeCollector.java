/*
 * Feeds every name and numeric value it sees into a group of collectors, and returns its input
 * unchanged.
 */
package com.welbezo.bugtale.service.zeus.symbols.converters;

import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.Collection;

public class U2OCompositeCollector extends BaseSymbolsConverter {

    private final Collection<SimpleStringConverter> collectors;

    public U2OCompositeCollector(Collection<SimpleStringConverter> collectors) {
        this.collectors = collectors;
    }

    /**
     * Names go only to members that are U2OCollector instances, since internalConvert is called
     * through that type; other members are skipped. Numeric values, by contrast, go to every
     * member.
     */
    protected String internalConvert(String origValue) {
        for (SimpleStringConverter collector : collectors) {
            if (collector instanceof U2OCollector) {
                ((U2OCollector) collector).internalConvert(origValue);
            }
        }
        return origValue;
    }

    @Override
    public String convertUValue(long origValue) {
        for (SimpleStringConverter collector : collectors) {
            collector.convertUValue(origValue);
        }
        return String.valueOf(origValue);
    }

    @Override
    public String toString() {
        return this.collectors.toString();
    }

}

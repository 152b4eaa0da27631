/*
 * Exposes a single U2OCollector as the multiplexed converter and gives access to the hashes it has
 * gathered.
 */
package com.welbezo.bugtale.service.zeus.symbols.converters;

import com.welbezo.common.util.string.SimpleMultiplexedConverter;
import com.welbezo.common.util.string.SimpleStringConverter;

import gnu.trove.set.TLongSet;

public class U2OMultiplexedCollector implements SimpleMultiplexedConverter {

    private final U2OCollector collector = new U2OCollector();

    public SimpleStringConverter getConverter() {
        return this.collector;
    }

    public TLongSet getValues() {
        return this.collector.getValues();
    }
}

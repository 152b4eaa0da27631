/*
 * Second stage after a U2OMultiplexedCollector. Once names have been collected, loadValues builds
 * a U2OConverter from the collected hashes and loads its map. getConverter then hands that
 * converter out. Until a load succeeds, getConverter throws, and toString reports "no converter".
 */
package com.welbezo.bugtale.service.zeus.symbols.converters;

import com.welbezo.common.util.string.SimpleMultiplexedConverter;
import com.welbezo.common.util.string.SimpleStringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class U2OMultiplexedConverter implements SimpleMultiplexedConverter {

    private static final Logger logger = LoggerFactory.getLogger(U2OMultiplexedConverter.class);

    private final U2OMultiplexedCollector collector;
    private U2OConverter converter;

    public U2OMultiplexedConverter(U2OMultiplexedCollector collector) {
        this.collector = collector;
        this.converter = null;
    }

    public void loadValues() {
        try {
            // The field is set only after loading succeeds. A failed load is only logged and
            // leaves the previous converter, or none, in place.
            U2OConverter converter = new U2OConverter(this.collector.getValues());
            converter.loadValues();
            this.converter = converter;
        } catch (Exception e) {
            logger.error("Error loading values", e);
        }
    }

    public boolean hasConverter() {
        return (this.converter != null);
    }

    /**
     * Throws until loadValues has succeeded; check hasConverter first.
     */
    public SimpleStringConverter getConverter() {
        if (this.converter == null) {
            throw new IllegalStateException("No converter");
        }
        return this.converter;
    }

    @Override
    public String toString() {
        return this.converter != null ? this.converter.toString() : "no converter";
    }
}

/*
 * Keeps one HitsDataCollector per service id, creating it on first request so that every hit for
 * the same service lands in the same collector; iteration visits collectors in the HashMap's
 * unspecified order.
 */
package com.welbezo.bugtale.service.manager.hits.helper;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

public class HitsDataCollectors implements Iterable<HitsDataCollector> {

    private final Map<String, HitsDataCollector> dataCollectors;

    private HitsDataCollectors() {
        this.dataCollectors = Maps.newHashMap();
    }

    public HitsDataCollector dataCollector(final String serviceId) {
        HitsDataCollector result = this.dataCollectors.get(serviceId);
        if (result == null) {
            result = HitsDataCollector.create(serviceId);
            this.dataCollectors.put(serviceId, result);
        }
        return result;
    }

    @Override
    public Iterator<HitsDataCollector> iterator() {
        return this.dataCollectors.values().iterator();
    }

    public static HitsDataCollectors create() {
        return new HitsDataCollectors();
    }
}

/*
 * Metric kinds that PlutoData maps to statsd suffixes.
 */
package com.welbezo.bugtale.service.pluto.data;

public enum PlutoDataType {
    COUNT,
    TIME,
    GAUGE,
    SET
}

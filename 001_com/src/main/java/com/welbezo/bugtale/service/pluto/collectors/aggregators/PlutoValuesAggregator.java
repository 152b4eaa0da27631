/*
 * Collects double values, each with a weight, and reduces them to one number by the metric type a
 * subclass returns from getType. Subclasses also supply the name tokens, which createPlutoData
 * pairs with the pattern and the reduced value.
 */
package com.welbezo.bugtale.service.pluto.collectors.aggregators;

import com.welbezo.bugtale.service.pluto.client.PlutoTokenMap;
import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.bugtale.service.pluto.data.PlutoDataType;
import com.welbezo.common.messages.MetricProto.PMetricType;

import gnu.trove.list.TDoubleList;
import gnu.trove.list.TLongList;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TLongArrayList;

public abstract class PlutoValuesAggregator {
    private final TDoubleList values = new TDoubleArrayList();
    /**
     * Grows in step with values; the single-argument addValue records weight 1, and only the
     * AVERAGE case reads these weights.
     */
    private final TLongList weights = new TLongArrayList();

    protected final String pattern;

    protected PlutoValuesAggregator(String pattern) {
        this.pattern = pattern;
    }

    public void addValue(double value) {
        addValue(value, 1L);
    }

    public void addValue(double value, long weight) {
        values.add(value);
        weights.add(weight);
    }

    public boolean isPositive() {
        return (aggregateValues() > 0);
    }

    public PlutoData createPlutoData() {
        // The data is tagged COUNT whatever getType returns.
        return new PlutoData(getNameTokens(), pattern, aggregateValues(), PlutoDataType.COUNT);
    }

    private double aggregateValues() {
        // With no values the result is 0, so isPositive is false.
        if (values.isEmpty()) return 0.0;

        switch (getType()) {
            case COUNT:
                return sum();
            case SUM:
                return sum();
            case MIN:
                return min();
            case MAX:
                return max();
            case LATEST:
                // LATEST returns the most recently added value.
                return values.get(values.size() - 1);
            case AVERAGE:
                return avg();
        }
        // Any type not listed in the switch also yields 0.
        return 0;
    }

    private double sum() {
        return values.sum();
    }
    private double max() {
        return values.max();
    }
    private double min() {
        return values.min();
    }
    /**
     * Divides the plain sum by the total weight, e.g. values 2 and 4 with weights 1 and 3 give 6 /
     * 4 = 1.5.
     */
    private double avg() { return values.sum() / weights.sum(); }

    protected abstract PMetricType getType();

    protected abstract PlutoTokenMap getNameTokens();
}

/*
 * Decides whether a metric matches a rule. The framework id and metric name must hash to the
 * rule's stored metric hash, and if the rule lists context hashes, the context name's hash must be
 * among them.
 */
package com.welbezo.bugtale.service.pluto.predicates;

import com.welbezo.common.messages.MetricProto;
import com.welbezo.common.messages.RequestRulesProto;
import com.welbezo.common.util.hash.UniversalHasher;

public class MetricRulePredicate {
    private final RequestRulesProto.PMetricRule metricRule;
    private final long metricHash;

    public MetricRulePredicate(RequestRulesProto.PMetricRule metricRule, long metricHash) {
        this.metricRule = metricRule;
        this.metricHash = metricHash;
    }

    public boolean apply(String frameworkId,
            MetricProto.PMetricMetadata metricMetadata,
            MetricProto.PMetricContextMetadata contextMetadata) {
        // Short-circuits, so the context is read only after the metric hash matches.
        return metricMatch(frameworkId, metricMetadata)
                && contextMatch(contextMetadata);
    }

    private boolean contextMatch(MetricProto.PMetricContextMetadata contextMetadata) {
        if (metricRule.getContextHashesCount() > 0) {
            String contextName = contextMetadata.getName().getPlainName();
            // Rule context hashes are kept as decimal strings, so the long hash is formatted the
            // same way before the lookup.
            String contextHash = Long.toString(UniversalHasher.hash(contextName));
            return metricRule.getContextHashesList().contains(contextHash);
        }
        return true;
    }

    private boolean metricMatch(String frameworkId, MetricProto.PMetricMetadata metricMetadata) {
        String metricName = metricMetadata.getName().getPlainName();
        long curMetricHash = createMetricHash(frameworkId, metricName);
        return metricHash == curMetricHash;
    }
    
    public static long createMetricHash(String frameworkId, String metricName) {
        long frameworkIdHash = UniversalHasher.hash(frameworkId);
        long metricNameHash = UniversalHasher.hash(metricName);
        // XOR ignores order: swapping framework id and metric name gives the same value, and equal
        // part hashes give 0.
        return frameworkIdHash ^ metricNameHash;
    }
}

/*
 * Turns each agent's request hit statistics into view-count metrics. setSpecs swaps in a new
 * unmodifiable spec list, and each collection run reads that list once and builds one
 * ViewsPlutoValuesAggregator per enabled TIMES spec. For each such spec, collectTimesValues walks
 * every hit stat of every agent. addHitStats looks up the hit's request data, tests it against the
 * spec's rule, and adds the hit's total count to the aggregator. One HitStatsCollectionCounters
 * object is shared by all specs in a run, so its skip counts are summarised in a single log line.
 * The aggregators then go to generatePlutoData.
 */
package com.welbezo.bugtale.service.pluto.collectors;

import com.google.common.collect.Lists;
import com.welbezo.bugtale.service.pluto.collectors.aggregators.CommonPlutoValuesAggregator;
import com.welbezo.bugtale.service.pluto.collectors.aggregators.PlutoValuesAggregator;
import com.welbezo.bugtale.service.pluto.collectors.aggregators.ViewsPlutoValuesAggregator;
import com.welbezo.bugtale.service.pluto.data.PlutoData;
import com.welbezo.bugtale.service.pluto.predicates.RequestRulePredicate;
import com.welbezo.common.messages.PlutoProto.PRequestDataForPluto;
import com.welbezo.common.messages.PlutoProto.PRequestsPlutoSpec;
import com.welbezo.common.messages.StatsProto.PAgentStats;
import com.welbezo.common.messages.StatsProto.PRequestHitStats;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ViewsPlutoDataCollector extends RequestsPlutoDataCollector {
    /**
     * Volatile so a list set by setSpecs on another thread is seen by the next collection run. The
     * list is replaced whole and never changed in place, so a run iterates a stable snapshot.
     */
    private volatile List<PRequestsPlutoSpec> specs = Collections.emptyList();

    public void setSpecs(List<PRequestsPlutoSpec> newSpecs) {
        // Copies the list before wrapping it, so later changes to the caller's list do not reach a
        // collection run.
        specs = Collections.unmodifiableList(Lists.newArrayList(newSpecs));
    }

    @Override
    protected List<PlutoData> doCollectData(Collection<PAgentStats> agentStatsList, PlutoDataCollector.AgentInfo agentInfo) {
        List<PlutoValuesAggregator> valuesAggregators = Lists.newArrayList();
        // Shared across every spec pass, so counts add up over specs. A hit that throws under two
        // specs adds 2 to skippedWithExceptions.
        HitStatsCollectionCounters hitCollectionCounters = new HitStatsCollectionCounters();

        for (PRequestsPlutoSpec spec : specs) {
            // A disabled spec yields no aggregator and so no metric.
            if (!spec.getIsEnabled()) continue;
            //noinspection SwitchStatementWithTooFewBranches
            switch (spec.getType()) {
                // TIMES is the only handled type; a spec of any other type is passed over and adds
                // no aggregator.
                case TIMES:
                    ViewsPlutoValuesAggregator valuesAggregator = collectTimesValues(agentStatsList, spec, agentInfo, hitCollectionCounters);
                    valuesAggregators.add(valuesAggregator);
                    break;
            }
        }

        // Total of the five skip categories. For example, counts of 2, 0, 1, 0 and 3 give 6.
        int totalSkipped =
                hitCollectionCounters.nonReadyRequestKeys
                        + hitCollectionCounters.requestKeyErrors
                        + hitCollectionCounters.missingRequestDatas
                        + hitCollectionCounters.archivedRequestsHits
                        + hitCollectionCounters.skippedWithExceptions;
        // Logs only when something was skipped, so quiet runs emit nothing.
        if (totalSkipped > 0) {
            logger.info("Skipped collecting {} view metrics out of {} total " +
                            "for {} agents (incomplete event keys: {}; event key errors: {}; " +
                            "incomplete event datas: {}; archived events: {}; other errors: {}).",
                    totalSkipped,
                    hitCollectionCounters.totalHitStats,
                    agentStatsList.size(),
                    hitCollectionCounters.nonReadyRequestKeys,
                    hitCollectionCounters.requestKeyErrors,
                    hitCollectionCounters.missingRequestDatas,
                    hitCollectionCounters.archivedRequestsHits,
                    hitCollectionCounters.skippedWithExceptions);
        }
        // The list can be empty when no spec is enabled or of type TIMES.
        return generatePlutoData(valuesAggregators);
    }

    private ViewsPlutoValuesAggregator collectTimesValues(
            Collection<PAgentStats> agentStatsList, PRequestsPlutoSpec spec, AgentInfo agentInfo,
            HitStatsCollectionCounters hitCollectionCounters) {

        // Built once per spec and reused for every hit stat of every agent.
        RequestRulePredicate rulePredicate = new RequestRulePredicate(spec.getRule());
        // The aggregator carries the agent's identity plus the spec's internal name, which becomes
        // the metric name in its token map.
        ViewsPlutoValuesAggregator valuesAggregator = new ViewsPlutoValuesAggregator(agentInfo.serviceId, getPattern(), agentInfo.machineName,
                agentInfo.agentPid.getRawPid(),
                agentInfo.agentName,
                agentInfo.deploymentName,
                spec.getInternalName());

        for (PAgentStats agentStats : agentStatsList) {
            for (PRequestHitStats hitStats : agentStats.getHitStats().getRequestHitStatsList()) {
                // Any exception from one hit is counted and swallowed, so the remaining hits and
                // specs are still collected.
                try {
                    addHitStats(agentInfo, hitStats, hitCollectionCounters, valuesAggregator, rulePredicate);
                } catch (Exception e) {
                    hitCollectionCounters.skippedWithExceptions++;
                }
            }
        }

        return valuesAggregator;
    }

    @Override
    protected String getCollectorLoggingContext() {
        return "view";
    }

    private void addHitStats(
            AgentInfo agentInfo, PRequestHitStats hitStats, HitStatsCollectionCounters hitStatsCollectionCounters,
            CommonPlutoValuesAggregator valuesAggregator, RequestRulePredicate requestRulePredicate) {

        PRequestDataForPluto requestData = getRequestDataForPluto(agentInfo, hitStats, hitStatsCollectionCounters);
        // No request data means nothing is added. Any skip counting is left to
        // getRequestDataForPluto.
        if (requestData == null) return;

        SimpleStringConverter requestDataU2OConverter = requestsDataManager.getRequestDataU2OConverter();

        // Check if the request matches the rule and add to stats if so.
        if (requestRulePredicate.apply(agentInfo.machineHash, agentInfo.agentHash,
                agentInfo.deploymentHash, requestData, requestDataU2OConverter)) {
            // Each matching hit adds its total count as one value with weight 1; the aggregator's
            // COUNT type later sums these.
            valuesAggregator.addValue(hitStats.getTotalHitCount());
        }
    }
}

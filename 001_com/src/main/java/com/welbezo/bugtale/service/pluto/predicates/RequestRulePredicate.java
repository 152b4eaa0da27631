/*
 * Tests whether one request satisfies a request rule, using the hashes of its machine, agent and
 * deployment and its request data. apply wraps these inputs in a RequestDataReflector, which
 * exposes them through the RulePredicateReflector getters. It then runs the match checks inherited
 * from RulePredicate against that reflector. Every check must pass; they run in the order written
 * and stop at the first failure. The optional converter is used only to derive the package for the
 * package check.
 */
package com.welbezo.bugtale.service.pluto.predicates;

import com.welbezo.bugtale.util.RulePredicate;
import com.welbezo.bugtale.util.RulePredicateReflector;
import com.welbezo.common.messages.PlutoProto.PRequestDataForPluto;
import com.welbezo.common.messages.RequestRulesProto.PContextLocationRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestFirstDeploymentRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestLocationRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestPackageRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestRuleType;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RequestRulePredicate extends RulePredicate {
    /**
     * The rule each call to apply is checked against; it is fixed per instance, so one predicate
     * can test many requests.
     */
    private final PRequestRule requestRule;

    public RequestRulePredicate(PRequestRule requestRule) {
        this.requestRule = requestRule;
    }

    public boolean apply(String machineHash,
            String agentHash,
            String deploymentHash,
            PRequestDataForPluto requestData,
            SimpleStringConverter requestDataU2OConverter) {

        // A fresh reflector is built on each call, so no request state is kept between calls.
        RulePredicateReflector reflector = new RequestDataReflector(machineHash, agentHash, deploymentHash, requestData,
                requestDataU2OConverter);

        // For the machine, agent, deployment and first-seen checks, only the getFirst() part of
        // the result decides the match.
        return machineMatch(requestRule, reflector).getFirst()
                && agentMatch(requestRule, reflector).getFirst()
                && deploymentMatch(requestRule, reflector).getFirst()
                && firstDeploymentMatch(requestRule, reflector)
                && typeMatch(requestRule, reflector)
                && errorMatch(requestRule, reflector)
                && locationMatch(requestRule, reflector)
                && categoryMatch(requestRule, reflector)
                && packageMatch(requestRule, reflector)
                && requestIdsMatch(requestRule, reflector)
                && contextMatch(requestRule, reflector)
                && labelMatch(requestRule, reflector)
                && firstSeenMatch(requestRule, reflector).getFirst();
    }

    /**
     * Adapts one request to the reflector interface. A request has one machine, one agent and one
     * deployment, so those getters return one-element collections.
     */
    private static class RequestDataReflector implements RulePredicateReflector {
        private final String machineHash;
        private final String agentHash;
        private final String deploymentHash;
        private final PRequestDataForPluto requestData;
        private final SimpleStringConverter requestDataU2OConverter;

        protected RequestDataReflector(String machineHash,
                String agentHash,
                String deploymentHash,
                PRequestDataForPluto requestData,
                SimpleStringConverter requestDataU2OConverter) {
            this.machineHash = machineHash;
            this.agentHash = agentHash;
            this.deploymentHash = deploymentHash;
            this.requestData = requestData;
            this.requestDataU2OConverter = requestDataU2OConverter;
        }

        @Override
        public String getFirstSeen() {
            return requestData.getFirstSeen();
        }

        @Override
        public Collection<String> getMachines() {
            return Collections.singleton(machineHash);
        }

        @Override
        public Collection<String> getAgents() {
            return Collections.singleton(agentHash);
        }

        @Override
        public Collection<String> getDeployments() {
            return Collections.singleton(deploymentHash);
        }

        @Override
        public PRequestFirstDeploymentRule getFirstDeployment() {
            return requestData.getFirstDeployment();
        }

        @Override
        public Collection<String> getLabels() {
            return requestData.getLabelsList();
        }

        @Override
        public Pair<PRequestRuleType, String> getTypeInfo() {
            // Returns the request type together with the getApolloFramweorkId value as one pair.
            return Pair.of(requestData.getType(), requestData.getApolloFramweorkId());
        }

        @Override
        public String getError() {
            return requestData.getError();
        }

        @Override
        public Collection<String> getCategories() {
            return requestData.getCategoriesList();
        }

        @Override
        public PRequestLocationRule getLocation() {
            return requestData.getLocation();
        }

        @Override
        public PContextLocationRule getContext() {
            return requestData.getContext();
        }

        @Override
        public PRequestPackageRule getPackage() {
            // Without a converter no package can be derived, so null is returned instead of a
            // package rule.
            if (requestDataU2OConverter == null) {
                return null;
            }

            // The location's class name goes through convertClassName first, and
            // JavaUtil.toInternalPackageName then takes the package from the converted name.
            String classNameO = requestDataU2OConverter.convertClassName(getLocation().getClassName());
            String packageName = JavaUtil.toInternalPackageName(classNameO);
            return PRequestPackageRule.newBuilder()
                    .setName(packageName)
                    .build();
        }

        @Override
        public void fillSearchStrings(List<String> strings) {
            // no search strings to add
        }

        @Override
        public int getRequestId() {
            return requestData.getRequestId();
        }

        @Override
        public String getApolloMessage() {
            // Always null for request data.
            return null;
        }
    }
}

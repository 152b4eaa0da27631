/*
 * Exposes the request-side values that RulePredicate compares against a rule, with one getter per
 * criterion.
 */
package com.welbezo.bugtale.util;

import com.welbezo.common.messages.RequestRulesProto.PContextLocationRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestFirstDeploymentRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestLocationRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestPackageRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestRuleType;
import com.welbezo.common.util.collections.Pair;

import java.util.Collection;
import java.util.List;

public interface RulePredicateReflector
{
	/**
	 * @return The request creation epoch in milliseconds.
	 */
	String getFirstSeen();

	Collection<String> getMachines();

	Collection<String> getAgents();

	Collection<String> getDeployments();

	Collection<String> getLabels();

	/**
	 * The first element is the request's rule type and the second its framework id, which
	 * typeMatch checks for the Apollo rule types.
	 */
	Pair<PRequestRuleType, String> getTypeInfo();

	String getError();

	Collection<String> getCategories();

	PRequestLocationRule getLocation();

	PContextLocationRule getContext();

	/**
	 * packageMatch fails when this is null and the rule lists packages.
	 */
	PRequestPackageRule getPackage();

	PRequestFirstDeploymentRule getFirstDeployment();

	int getRequestId();

	String getApolloMessage();

	/**
	 * searchMatch calls this after adding the error and Apollo message, and strings appended here
	 * are also searched.
	 */
	void fillSearchStrings(List<String> searchStrings);
}

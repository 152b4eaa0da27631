/*
 * Tests one PRequestRule against a request exposed through RulePredicateReflector, with one
 * criterion per method. Each check looks at the rule first: when the rule leaves a criterion empty
 * the request passes it, except that typeMatch still rejects the types that
 * RequestRuleTypeUtil.isIgnorableRuleType names. Otherwise the request's value is fetched from the
 * reflector and compared, and the list-based checks reject a request that has no value.
 * firstSeenMatch, machineMatch, agentMatch and deploymentMatch return a BoolPair; the rest return
 * a boolean.
 */
package com.welbezo.bugtale.util;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welbezo.common.messages.RequestRulesProto.PContextLocationRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestFirstDeploymentRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestLocationRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestPackageRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestRule;
import com.welbezo.common.messages.RequestRulesProto.PRequestRuleType;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.LangUtil;
import com.welbezo.common.util.collections.BoolPair;
import com.welbezo.common.util.collections.CollectionUtil;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.protobuf.ProtobufferUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RulePredicate
{

	private static final Logger logger = LoggerFactory.getLogger(RulePredicate.class);

	/**
	 * Turns the rule's relative window into a lower bound counted back from the current time,
	 * which is read again on each call, then compares the request's first-seen epoch millis with
	 * it. Example: with LAST_DAY, now = T and a first-seen of T minus 2 hours, the bound is T
	 * minus 1 day, so insideTimeframe is true and the result is BoolPair.of(true, false).
	 */
	public BoolPair firstSeenMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		if (!requestRule.hasFirstSeen())
		{
			return BoolPair.TT;
		}

		String firstSeenDateStr = reflector.getFirstSeen();

		// This runs before the window is resolved, so a request without a first-seen value returns
		// FF even when the rule's value is not recognized.
		if (Strings.isNullOrEmpty(firstSeenDateStr))
		{
			return BoolPair.FF;
		}

		DateTime minFirstSeenValue = null;

		switch (requestRule.getFirstSeen())
		{
			case LAST_HOUR:
				minFirstSeenValue = DateTime.now().minusHours(1);
				break;
			case LAST_DAY:
				minFirstSeenValue = DateTime.now().minusDays(1);
				break;
			case LAST_WEEK:
				minFirstSeenValue = DateTime.now().minusWeeks(1);
				break;
			case LAST_MONTH:
				minFirstSeenValue = DateTime.now().minusMonths(1);
				break;
			default:
				break;
		}

		// An unrecognized window is logged and treated like a rule with no first-seen criterion.
		if (minFirstSeenValue == null)
		{
			logger.warn("Illegal first seen value {}.", requestRule.getFirstSeen());

			return BoolPair.TT;
		}

		long firstSeenDate;

		try
		{
			firstSeenDate = Long.parseLong(firstSeenDateStr);
		}
		catch (Exception e)
		{
			// A non-numeric first-seen string fails the match instead of letting the exception
			// propagate.
			return BoolPair.FF;
		}

		// The bound is exclusive, so a first-seen exactly equal to it counts as outside the
		// window.
		boolean insideTimeframe = minFirstSeenValue.isBefore(firstSeenDate);

		return BoolPair.of(insideTimeframe, !insideTimeframe);
	}

	/**
	 * Matches when any of the request's machines appears in the rule's list; agentMatch and
	 * deploymentMatch follow the same shape on their own lists.
	 */
	public BoolPair machineMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		Collection<String> ruleCollection = requestRule.getMachinesList();

		if (CollectionUtil.safeIsEmpty(ruleCollection))
		{
			return BoolPair.TT;
		}

		Collection<String> candidateCollection = reflector.getMachines();

		if (CollectionUtil.safeIsEmpty(candidateCollection))
		{
			return BoolPair.FF;
		}

		for (String candidate : candidateCollection)
		{
			if (ruleCollection.contains(candidate))
			{
				return BoolPair.TT;
			}
		}

		return BoolPair.FF;
	}

	public BoolPair agentMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		Collection<String> ruleCollection = requestRule.getAgentsList();

		if (CollectionUtil.safeIsEmpty(ruleCollection))
		{
			return BoolPair.TT;
		}

		Collection<String> candidateCollection = reflector.getAgents();

		if (CollectionUtil.safeIsEmpty(candidateCollection))
		{
			return BoolPair.FF;
		}

		for (String candidate : candidateCollection)
		{
			if (ruleCollection.contains(candidate))
			{
				return BoolPair.TT;
			}
		}

		return BoolPair.FF;
	}

	public BoolPair deploymentMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		Collection<String> ruleCollection = requestRule.getDeploymentsList();

		if (CollectionUtil.safeIsEmpty(ruleCollection))
		{
			return BoolPair.TT;
		}

		Collection<String> candidateCollection = reflector.getDeployments();

		if (CollectionUtil.safeIsEmpty(candidateCollection))
		{
			return BoolPair.FF;
		}

		for (String candidate : candidateCollection)
		{
			if (ruleCollection.contains(candidate))
			{
				return BoolPair.TT;
			}
		}

		return BoolPair.FF;
	}

	/**
	 * Membership is decided through PRequestFirstDeploymentRuleComparator, which looks only at the
	 * deployment name.
	 */
	public boolean firstDeploymentMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		List<PRequestFirstDeploymentRule> ruleDeployments = requestRule.getFirstDeploymentsList();

		if (ruleDeployments.isEmpty())
		{
			return true;
		}

		return ProtobufferUtil.collectionContains(ruleDeployments, reflector.getFirstDeployment(),
			PRequestFirstDeploymentRuleComparator.instance);
	}

	/**
	 * Works like machineMatch, but a shared default filter label (Inbox, Archive, Resolved) counts
	 * only when it is the request's sole label. Example: rule [Inbox] with request [Inbox, Bug]
	 * fails, since Inbox is skipped because there are two labels and Bug is not in the rule;
	 * request [Inbox] alone passes.
	 */
	public boolean labelMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		Collection<String> ruleCollection = requestRule.getLabelsList();

		if (CollectionUtil.safeIsEmpty(ruleCollection))
		{
			return true;
		}

		Collection<String> candidateCollection = reflector.getLabels();

		if (CollectionUtil.safeIsEmpty(candidateCollection))
		{
			return false;
		}

		for (String candidate : candidateCollection)
		{
			if (ruleCollection.contains(candidate))
			{
				if (equalsDefaultFilterValue(candidate))
				{
					if (candidateCollection.size() == 1)
					{
						return true;
					}
				}
				else
				{
					return true;
				}
			}
		}

		return false;
	}

	private boolean equalsDefaultFilterValue(String filter)
	{
		return filter.equals("Inbox")
				|| filter.equals("Archive")
				|| filter.equals("Resolved");
	}

	/**
	 * For the three types that RequestRuleTypeUtil.isApolloRuleType names, the rule's type list is
	 * not consulted. The request passes only if the rule's Apollo framework id list holds the
	 * framework id in the second element of the type info.
	 */
	public boolean typeMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		Pair<PRequestRuleType, String> typeInfo = reflector.getTypeInfo();
		PRequestRuleType type = typeInfo.getFirst();
		List<PRequestRuleType> ruleTypes = requestRule.getTypesList();

		if (ruleTypes.isEmpty())
		{
			// When the rule lists no types, a null type passes because isIgnorableRuleType returns
			// false for it.
			return !RequestRuleTypeUtil.isIgnorableRuleType(type);
		}

		if (type == null)
		{
			return false;
		}

		if (RequestRuleTypeUtil.isApolloRuleType(type))
		{
			return requestRule.getApolloFrameworkIdsList().contains(typeInfo.getSecond());
		}

		return ruleTypes.contains(type);
	}

	public boolean errorMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		List<String> ruleErrors = requestRule.getErrorsList();

		if (ruleErrors.isEmpty())
		{
			return true;
		}

		// Matching is by exact string equality, so a request with no error fails any rule that
		// names errors.
		if (reflector.getError() == null)
		{
			return false;
		}

		return ruleErrors.contains(reflector.getError());
	}

	public boolean categoryMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		Collection<String> ruleCollection = requestRule.getCategoriesList();

		if (CollectionUtil.safeIsEmpty(ruleCollection))
		{
			return true;
		}

		Collection<String> candidateCollection = reflector.getCategories();

		if (CollectionUtil.safeIsEmpty(candidateCollection))
		{
			return false;
		}

		for (String candidate : candidateCollection)
		{
			if (ruleCollection.contains(candidate))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Membership goes through PRequestLocationRuleComparator, which compares simple class names
	 * only; contextMatch does the same for contexts.
	 */
	public boolean locationMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		List<PRequestLocationRule> ruleLocations = requestRule.getLocationsList();

		if (ruleLocations.isEmpty())
		{
			return true;
		}

		return ProtobufferUtil.collectionContains(ruleLocations, reflector.getLocation(),
			PRequestLocationRuleComparator.instance);
	}

	public boolean contextMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		List<PContextLocationRule> ruleContexts = requestRule.getContextsList();

		if (ruleContexts.isEmpty())
		{
			return true;
		}

		return ProtobufferUtil.collectionContains(ruleContexts, reflector.getContext(),
			PContextLocationRuleComparator.instance);
	}

	/**
	 * Prefix test on the package name, so rule org.example matches request org.example.web.
	 */
	public boolean packageMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		List<PRequestPackageRule> rulePackages = requestRule.getPackagesList();

		if (rulePackages.isEmpty())
		{
			return true;
		}

		PRequestPackageRule requestPackage = reflector.getPackage();

		if (requestPackage == null)
		{
			return false;
		}

		for (PRequestPackageRule rulePackage : rulePackages)
		{
			if (requestPackage.getName().startsWith(rulePackage.getName()))
			{
				return true;
			}
		}

		return false;
	}

	public boolean requestIdsMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		List<Integer> ruleRequestIds = requestRule.getRequestIdsList();

		if (ruleRequestIds.isEmpty())
		{
			return true;
		}

		return ruleRequestIds.contains(Integer.valueOf(reflector.getRequestId()));
	}

	/**
	 * Builds a list of request strings and passes if any of them contains the rule's search text,
	 * ignoring case. The error goes in first, turned into a qualified class name for caught,
	 * uncaught and swallowed exceptions; then the Apollo message; then whatever the reflector
	 * adds.
	 */
	public boolean searchMatch(PRequestRule requestRule, RulePredicateReflector reflector)
	{
		if (!requestRule.hasSearch())
		{
			return true;
		}

		String searchString = requestRule.getSearch().getText();

		List<String> requestStrings = Lists.newArrayListWithExpectedSize(4);

		String requestError = reflector.getError();

		if (!Strings.isNullOrEmpty(requestError))
		{
			Pair<PRequestRuleType, String> requestTypeInfo = reflector.getTypeInfo();

			if (requestTypeInfo != null)
			{
				PRequestRuleType requestType = requestTypeInfo.getFirst();

				if (PRequestRuleType.RRT_CAUGHT.equals(requestType) || PRequestRuleType.RRT_UNCAUGHT.equals(requestType)
						|| PRequestRuleType.RRT_SWALLOWED.equals(requestType))
				{
					requestError = JavaUtil.toQualifiedClassName(requestError);
				}
			}

			requestStrings.add(requestError);
		}

		String apolloMessage = reflector.getApolloMessage();

		if (!Strings.isNullOrEmpty(apolloMessage))
		{
			requestStrings.add(apolloMessage);
		}

		// The reflector appends to this list, so the strings added above stay in it.
		reflector.fillSearchStrings(requestStrings);

		for (String string : requestStrings)
		{
			if (StringUtils.containsIgnoreCase(string, searchString))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * A missing class name is passed to LangUtil.compareTo as null.
	 */
	private static class PRequestLocationRuleComparator implements Comparator<PRequestLocationRule>
	{
		protected static final Comparator<PRequestLocationRule> instance = new PRequestLocationRuleComparator();

		@Override
		public int compare(PRequestLocationRule o1, PRequestLocationRule o2)
		{
			String o1ClassName = o1.hasClassName() ? JavaUtil.toSimpleClassName(o1.getClassName()) : null;
			String o2ClassName = o2.hasClassName() ? JavaUtil.toSimpleClassName(o2.getClassName()) : null;

			return LangUtil.compareTo(o1ClassName, o2ClassName);
		}
	}

	private static class PContextLocationRuleComparator implements Comparator<PContextLocationRule>
	{
		protected static final Comparator<PContextLocationRule> instance = new PContextLocationRuleComparator();

		@Override
		public int compare(PContextLocationRule o1, PContextLocationRule o2)
		{
			String o1ClassName = o1.hasClassName() ? JavaUtil.toSimpleClassName(o1.getClassName()) : null;
			String o2ClassName = o2.hasClassName() ? JavaUtil.toSimpleClassName(o2.getClassName()) : null;

			return LangUtil.compareTo(o1ClassName, o2ClassName);
		}
	}

	/**
	 * Compares deployment names only, and a missing name is passed as null.
	 */
	private static class PRequestFirstDeploymentRuleComparator implements
			Comparator<PRequestFirstDeploymentRule>
	{
		protected static final Comparator<PRequestFirstDeploymentRule> instance = new PRequestFirstDeploymentRuleComparator();

		@Override
		public int compare(PRequestFirstDeploymentRule o1, PRequestFirstDeploymentRule o2)
		{
			String o1DeploymentName = o1.hasDeploymentName() ? o1.getDeploymentName() : null;
			String o2DeploymentName = o2.hasDeploymentName() ? o2.getDeploymentName() : null;

			return LangUtil.compareTo(o1DeploymentName, o2DeploymentName);
		}
	}
}

/*
 * Classifies requests into rule types: getRequestRuleType maps a request type and its flags to a
 * PRequestRuleType, and the two predicates group rule types for RulePredicate.typeMatch.
 */
package com.welbezo.bugtale.util;

import static com.welbezo.common.messages.RequestRulesProto.PRequestRuleType.*;

import com.welbezo.common.messages.KeyProto.PRequestType;
import com.welbezo.common.messages.RecordingEventProto.PXmenLogLevel;
import com.welbezo.common.messages.RequestRulesProto.PRequestRuleType;

public class RequestRuleTypeUtil
{
	public static final String APPD_FRAMEWORK_ID = "takipi-internal-appd";
	public static final String NEWRELIC_FRAMEWORK_ID = "takipi-internal-newrelic";

	public static boolean isApolloRuleType(PRequestRuleType ruleType)
	{
		return ruleType == RRT_APOLLO || ruleType == RRT_APPD || ruleType == RRT_NEWRELIC;
	}

	/**
	 * These are the types that typeMatch rejects when a rule lists no types.
	 */
	public static boolean isIgnorableRuleType(PRequestRuleType ruleType)
	{
		return ruleType == RRT_CHRONOS || ruleType == RRT_APPD;
	}

	public static PRequestRuleType getRequestRuleType(PRequestType requestType, boolean isSwallowed, boolean isCaught,
		PXmenLogLevel xmenLogLevel, String frameworkId)
	{
		switch (requestType)
		{
			case EXCEPTION:
				// Swallowed is checked first, so a request that is both swallowed and caught maps
				// to RRT_SWALLOWED.
				if (isSwallowed)
				{
					return RRT_SWALLOWED;
				}

				if (isCaught)
				{
					return RRT_CAUGHT;
				}

				return RRT_UNCAUGHT;
			case XMEN:
				switch (xmenLogLevel)
				{
					case XMEN_LEVEL_WARN:
						return RRT_WARNING;
					case XMEN_LEVEL_ERROR:
						return RRT_ERROR;
					default:
						return RRT_ERROR;
				}
			case ROCKY:
				return RRT_HTTP;
			case APOLLO:
				// The constant is the receiver of equals, so a null frameworkId falls through to
				// RRT_APOLLO.
				if (APPD_FRAMEWORK_ID.equals(frameworkId))
				{
					return RRT_APPD;
				}

				if (NEWRELIC_FRAMEWORK_ID.equals(frameworkId))
				{
					return RRT_NEWRELIC;
				}

				return RRT_APOLLO;
			case CHRONOS:
			case PARALLAX:
				return RRT_CHRONOS;
			// Any other request type yields null, which typeMatch accepts only when the rule lists
			// no types.
			default:
				return null;
		}
	}
}

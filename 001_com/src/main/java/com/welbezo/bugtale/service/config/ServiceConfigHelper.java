/*
 * Holds process-wide service settings in static fields. Each field starts at a built-in default,
 * initialize overwrites it from ServiceBridge.getProperty, and callers then read it through static
 * getters. The typed readers getBool, getInt, getLong, getDouble and getStr share one pattern: a
 * missing property keeps the passed default, and an unparseable one logs a warning through
 * logParseFail and also keeps the default. Every result is logged by logProperty, which hides the
 * values of properties named in protectedPropNames. Until initialize runs, the getters return the
 * field defaults.
 */
package com.welbezo.bugtale.service.config;

import com.welbezo.bugtale.service.intf.bridge.ServiceBridge;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceConfigHelper
{
	private static final Logger logger = LoggerFactory.getLogger(ServiceConfigHelper.class);

	/**
	 * The only values logUploadLevel may hold; validateLogUploadLevel maps anything else back to
	 * LOG_UPLOAD_ALL.
	 */
	public static final int LOG_UPLOAD_ALL = 0;
	public static final int LOG_UPLOAD_PERIODIC = 1;
	public static final int LOG_UPLOAD_NONE = 2;

	/**
	 * Exact, case-sensitive names whose values logProperty never prints; being listed here changes
	 * only logging, not how a value is read or stored.
	 */
	private static final String[] protectedPropNames = new String[] { "jiraPassword", "jiraProxyPassword",
			"gitPassword", "takipi.encrypt.key", "encrypt.key" };

	private static int logUploadLevel = LOG_UPLOAD_ALL;
	private static boolean autoUpdate = false;
	private static boolean verboseClasspathBuilding = false;
	private static boolean verboseZeus = false;
	private static boolean verboseZeusConnections = false;
	private static boolean verboseMemoryUsage = false;
	private static boolean verboseJarsUploader = false;
	private static boolean verboseHitsPoller = false;
	private static boolean verboseAsyncRequests = false;
	private static boolean verboseStats = false;
	private static boolean verboseLogging = false;
	private static boolean agentMemoryLogging = true;
	private static boolean unchainedMode = false;

	/**
	 * These stay null, and jiraProxyPort stays -1, when the matching property is absent.
	 */
	private static String jiraHostname = null;
	private static String jiraUsername = null;
	private static String jiraPassword = null;
	private static String jiraProxyHost = null;
	private static int jiraProxyPort = -1;
	private static String jiraProxyUserName = null;
	private static String jiraProxyPassword = null;

	private static boolean throttlerEnabled = true;
	private static boolean throttlerLoggingEnabled = true;
	/**
	 * 8 * 3600000 = 28,800,000 is computed in int arithmetic, which fits below Integer.MAX_VALUE
	 * before widening to long.
	 */
	private static long throttlerTimeWindowMillis = 8 * 3600000; // 8 hours
	private static long throttlerMaxNewEvents = 2;
	private static long throttlerMaxUniqueEvents = 1;
	private static int throttlerNewWindowCount = 2;
	private static long throttlerMaxTotalEvents = 0;
	private static boolean throttlerIgnoreMachines = true;
	private static boolean throttlerIgnoreApplications = false;
	private static boolean throttlerIgnoreDeployments = false;

	// metrics
	private static String systemMetricsPattern = null;
	private static double maxDiskUsagePercentage = 0.9;

	private static long zeusMaxClassesInRing = 1000;
	private static long zeusMinClassesInRing = 10;

	private static int httpReadTimeout = 120000;
	private static boolean dumpNoppedClasses = false;
	
	/**
	 * 50 * 1024 = 51,200.
	 */
	private static int maxDemolishedMethodSize = 50 * 1024;

	private static int classStorageCleanerMaxClasses = 0;
	private static int classStorageCleanerIntervalMillis = 0;
	private static int classStorageCleanerOldClassMillis = 86400000; // 24 hours

	/**
	 * Reads every setting, passing each field's current value as the default, so a property
	 * missing on a later call keeps whatever an earlier call or the initializer set. Each read
	 * logs one line, including settings left at their default.
	 */
	public static void initialize()
	{
		logUploadLevel = getInt("logUploadLevel", logUploadLevel);
		// Must follow the read above: a value such as 7 parses fine as an int, and only this check
		// resets it to LOG_UPLOAD_ALL (0).
		validateLogUploadLevel();

		autoUpdate = getBool("autoUpdate", autoUpdate);
		verboseClasspathBuilding = getBool("verboseClasspathBuilding", verboseClasspathBuilding);
		verboseZeus = getBool("verboseZeus", verboseZeus);
		verboseZeusConnections = getBool("verboseZeusConnections", verboseZeusConnections);
		verboseMemoryUsage = getBool("verboseMemoryUsage", verboseMemoryUsage);
		verboseJarsUploader = getBool("verboseJarsUploader", verboseJarsUploader);
		verboseHitsPoller = getBool("verboseHitsPoller", verboseHitsPoller);
		verboseAsyncRequests = getBool("verboseAsyncRequests", verboseAsyncRequests);
		verboseStats = getBool("verboseStats", verboseStats);
		verboseLogging = getBool("verboseLogging", verboseLogging);
		agentMemoryLogging = getBool("agentMemoryLogging", agentMemoryLogging);

		// Either key can turn the mode on. Because || short-circuits, when the unchainedMode read
		// returns true the takipi.unchained key is never read or logged. For example,
		// unchainedMode absent and takipi.unchained set to "yes" gives true.
		unchainedMode = getBool("unchainedMode", unchainedMode) || getBool("takipi.unchained", unchainedMode);

		jiraHostname = getStr("jiraHostname", jiraHostname);
		jiraUsername = getStr("jiraUsername", jiraUsername);
		jiraPassword = getStr("jiraPassword", jiraPassword);
		jiraProxyHost = getStr("jiraProxyHost", jiraProxyHost);
		// Read with getInt, so a non-numeric port logs a warning and keeps the previous value,
		// which is -1 on the first call.
		jiraProxyPort = getInt("jiraProxyPort", jiraProxyPort);
		jiraProxyUserName = getStr("jiraProxyUserName", jiraProxyUserName);
		jiraProxyPassword = getStr("jiraProxyPassword", jiraProxyPassword);

		throttlerEnabled = getBool("throttlerEnabled", throttlerEnabled);
		throttlerLoggingEnabled = getBool("throttlerLoggingEnabled", throttlerLoggingEnabled);
		throttlerTimeWindowMillis = getLong("throttlerTimeWindowMillis", throttlerTimeWindowMillis);
		throttlerMaxNewEvents = getLong("throttlerMaxNewEvents", throttlerMaxNewEvents);
		throttlerMaxUniqueEvents = getLong("throttlerMaxUniqueEvents", throttlerMaxUniqueEvents);
		throttlerNewWindowCount = getInt("throttlerNewWindowCount", throttlerNewWindowCount);
		throttlerMaxTotalEvents = getLong("throttlerMaxTotalEvents", throttlerMaxTotalEvents);
		throttlerIgnoreMachines = getBool("throttlerIgnoreMachines", throttlerIgnoreMachines);
		throttlerIgnoreApplications = getBool("throttlerIgnoreApplications", throttlerIgnoreApplications);
		throttlerIgnoreDeployments = getBool("throttlerIgnoreDeployments", throttlerIgnoreDeployments);

		systemMetricsPattern = getStr("systemMetricsPattern", systemMetricsPattern);
		maxDiskUsagePercentage = getDouble("maxDiskUsagePercentage", maxDiskUsagePercentage);

		zeusMaxClassesInRing = getLong("zeusMaxClassesInRing", zeusMaxClassesInRing);
		zeusMinClassesInRing = getLong("zeusMinClassesInRing", zeusMinClassesInRing);

		httpReadTimeout = getInt("httpReadTimeout", httpReadTimeout);
		dumpNoppedClasses = getBool("dumpNoppedClasses", dumpNoppedClasses);
		maxDemolishedMethodSize = getInt("maxDemolishedMethodSize", maxDemolishedMethodSize);
		
		classStorageCleanerMaxClasses = 
			getInt("classStorageCleanerMaxClasses", classStorageCleanerMaxClasses);
		
		classStorageCleanerIntervalMillis = 
			getInt("classStorageCleanerIntervalMillis", classStorageCleanerIntervalMillis);
		
		classStorageCleanerOldClassMillis = 
			getInt("classStorageCleanerOldClassMillis", classStorageCleanerOldClassMillis);
	}

	/**
	 * Accepts "1", or "true"/"yes" ignoring case, as true, and "0", or "false"/"no" ignoring case,
	 * as false. Anything else, e.g. "on", logs a parse failure and returns the default. Values are
	 * not trimmed, so " true" also falls back.
	 */
	private static boolean getBool(String property, boolean defaultValue)
	{
		boolean result = defaultValue;
		String newValue = ServiceBridge.getProperty(property);

		if (newValue == null)
		{
			result = defaultValue;
		} else if ("1".equals(newValue) 
				|| "true".equalsIgnoreCase(newValue) 
				|| "yes".equalsIgnoreCase(newValue))
		{
			result = true;
		} else if ("0".equals(newValue) || "false".equalsIgnoreCase(newValue) || "no".equalsIgnoreCase(newValue))
		{
			result = false;
		} else
		{
			logParseFail("boolean", property, Boolean.toString(defaultValue), newValue);
		}

		// The default flag compares values, so an explicit setting equal to the default is also
		// logged as (default).
		logProperty(property, Boolean.toString(result), result == defaultValue);
		return result;
	}

	/**
	 * Integer.parseInt rejects surrounding spaces, decimals such as "8.5" and out-of-range input
	 * such as "3000000000"; each of these logs a warning and returns the default.
	 */
	private static int getInt(String property, int defaultValue)
	{
		int result = defaultValue;
		String newValue = ServiceBridge.getProperty(property);

		if (newValue == null)
		{
			result = defaultValue;
		} else
		{
			try
			{
				result = Integer.parseInt(newValue);
			} catch (NumberFormatException e)
			{
				logParseFail("int", property, Integer.toString(defaultValue), newValue);
			}
		}

		logProperty(property, Integer.toString(result), result == defaultValue);
		return result;
	}

	/**
	 * Works like getInt but parses with Long.parseLong, so values up to Long.MAX_VALUE are
	 * accepted.
	 */
	private static long getLong(String property, long defaultValue)
	{
		long result = defaultValue;
		String newValue = ServiceBridge.getProperty(property);

		if (newValue == null)
		{
			result = defaultValue;
		} else
		{
			try
			{
				result = Long.parseLong(newValue);
			} catch (NumberFormatException e)
			{
				logParseFail("long", property, Long.toString(defaultValue), newValue);
			}
		}

		logProperty(property, Long.toString(result), result == defaultValue);
		return result;
	}

	/**
	 * Unlike the int and long readers, Double.parseDouble ignores leading and trailing whitespace,
	 * so " 0.8 " parses to 0.8.
	 */
	private static double getDouble(String property, double defaultValue)
	{
		double result = defaultValue;
		String newValue = ServiceBridge.getProperty(property);

		if (newValue == null)
		{
			result = defaultValue;
		} else
		{
			try
			{
				result = Double.parseDouble(newValue);
			} catch (NumberFormatException e)
			{
				logParseFail("double", property, Double.toString(defaultValue), newValue);
			}
		}

		logProperty(property, Double.toString(result), result == defaultValue);
		return result;
	}

	/**
	 * Any non-null property, including an empty string, replaces the default; there is no parse
	 * step and so no failure warning.
	 */
	private static String getStr(String property, String defaultValue)
	{
		String result = ServiceBridge.getProperty(property);

		if (result == null)
		{
			result = defaultValue;
		}

		// Uses reference equality, so (default) is shown only when the property is absent or the
		// returned string is the very same instance as the default.
		logProperty(property, result, result == defaultValue);
		return result;
	}

	/**
	 * Logs at info level on every read, not only when a value differs from its default. isDefault
	 * is a boxed Boolean, autoboxed from each caller and unboxed here for the suffix.
	 */
	private static void logProperty(String property, String value, Boolean isDefault)
	{
		if (!isProtectedPropertyName(property))
		{
			String defaultValueStr = isDefault ? " (default)" : "";
			// The three arguments are passed as an Object array to match the varargs form of info.
			logger.info("Configuration changed: Property: {}; New value: {}{}.", new Object[] { property, value, defaultValueStr });
		} else
		{
			logger.info("Configuration changed: Property: {}; New value redacted (protected property).", property);
		}
	}

	private static boolean isProtectedPropertyName(String propertyName)
	{
		// Wraps the array as a fixed-size list and looks the name up with equals, so matching is
		// exact and case-sensitive; a null name matches no entry and yields false.
		return Arrays.asList(protectedPropNames).indexOf(propertyName) != -1;
	}

	public static boolean isAutoUpdate()
	{
		return autoUpdate;
	}

	public static boolean isVerboseClasspathBuilding()
	{
		return verboseClasspathBuilding;
	}

	public static boolean isVerboseZeus()
	{
		return verboseZeus;
	}

	public static boolean isVerboseZeusConnections()
	{
		return verboseZeusConnections;
	}

	public static boolean isVerboseMemoryUsage()
	{
		return verboseMemoryUsage;
	}

	public static boolean isVerboseJarsUploader()
	{
		return verboseJarsUploader;
	}

	public static boolean isVerboseHitsPoller()
	{
		return verboseHitsPoller;
	}

	public static boolean isAgentMemoryLogging()
	{
		return agentMemoryLogging;
	}

	/**
	 * True if either unchainedMode or takipi.unchained was read as true during initialize.
	 */
	public static boolean isUnchainedMode()
	{
		return unchainedMode;
	}

	public static String getJiraHostname()
	{
		return jiraHostname;
	}

	public static String getJiraUsername()
	{
		return jiraUsername;
	}

	public static String getJiraProxyHost()
	{
		return jiraProxyHost;
	}

	public static int getJiraProxyPort()
	{
		return jiraProxyPort;
	}

	public static String getJiraProxyUserName()
	{
		return jiraProxyUserName;
	}

	public static String getJiraProxyPassword()
	{
		return jiraProxyPassword;
	}

	public static String getJiraPassword()
	{
		return jiraPassword;
	}

	/**
	 * Called only from initialize, right after logUploadLevel is read. Out-of-range input resets
	 * to LOG_UPLOAD_ALL rather than to the prior value, so 5 becomes 0.
	 */
	private static void validateLogUploadLevel()
	{
		switch (logUploadLevel)
		{
		case LOG_UPLOAD_ALL:
		case LOG_UPLOAD_PERIODIC:
		case LOG_UPLOAD_NONE:
			return;
		}

		logUploadLevel = LOG_UPLOAD_ALL;
	}

	/**
	 * Always one of the three LOG_UPLOAD_ constants: the field starts at LOG_UPLOAD_ALL and
	 * initialize validates every value it stores.
	 */
	public static int getLogUploadLevel()
	{
		return logUploadLevel;
	}

	public static boolean isVerboseAsyncRequests()
	{
		return verboseAsyncRequests;
	}

	public static boolean isVerboseStats()
	{
		return verboseStats;
	}

	public static boolean isVerboseLogging()
	{
		return verboseLogging;
	}

	public static boolean isThrottlerEnabled()
	{
		return throttlerEnabled;
	}

	public static boolean isThrottlerLoggingEnabled()
	{
		return throttlerLoggingEnabled;
	}

	public static long getThrottlerTimeWindowMillis()
	{
		return throttlerTimeWindowMillis;
	}

	public static long getThrottlerMaxNewEvents()
	{
		return throttlerMaxNewEvents;
	}

	public static long getThrottlerMaxUniqueEvents()
	{
		return throttlerMaxUniqueEvents;
	}

	public static int getThrottlerNewWindowCount()
	{
		return throttlerNewWindowCount;
	}

	public static long getThrottlerMaxTotalEvents()
	{
		return throttlerMaxTotalEvents;
	}

	public static boolean doesThrottlerIgnoreMachines()
	{
		return throttlerIgnoreMachines;
	}

	public static boolean doesThrottlerIgnoreApplications()
	{
		return throttlerIgnoreApplications;
	}

	public static boolean doesThrottlerIgnoreDeployments()
	{
		return throttlerIgnoreDeployments;
	}

	public static String getSystemMetricsPattern()
	{
		return systemMetricsPattern;
	}

	public static double getMaxDiskUsagePercentage()
	{
		return maxDiskUsagePercentage;
	}

	public static long getZeusMaxClassesInRing()
	{
		return zeusMaxClassesInRing;
	}

	public static long getZeusMinClassesInRing()
	{
		return zeusMinClassesInRing;
	}

	public static int getHttpReadTimeout()
	{
		return httpReadTimeout;
	}

	public static boolean isDumpNoppedClasses()
	{
		return dumpNoppedClasses;
	}
	
	public static int maxDemolishedMethodSize()
	{
		return maxDemolishedMethodSize;
	}
	
	public static int classStorageCleanerMaxClasses()
	{
		return classStorageCleanerMaxClasses;
	}

	public static int classStorageCleanerIntervalMillis()
	{
		return classStorageCleanerIntervalMillis;
	}
	
	public static int classStorageCleanerOldClassMillis()
	{
		return classStorageCleanerOldClassMillis;
	}

	/**
	 * Builds the message by concatenation rather than placeholders. The raw value is quoted, so
	 * empty or whitespace-only input stays visible in the log.
	 */
	private static void logParseFail(String type, String property, String defaultValue, String origValue)
	{
		logger.warn("Failed getting " + type + " value for " + property +
				". Resulting to default value: " + defaultValue + " (given value: \"" + origValue + "\")");
	}
}

/*
 * Builds the list of candidate properties-file loaders for one base config name by pairing every
 * search directory with every file-name prefix. Directories and prefixes each start from built-in
 * defaults, then take ';'-separated extras from JVM system properties, then the caller's extras.
 * The returned ConfigLoader objects have not read anything yet, and the list keeps the
 * directory-then-prefix order in which they were built.
 */
package com.welbezo.common.config.loaders;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.welbezo.common.util.string.StringUtil;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class ConfigFilesCollector {
	/**
	 * This system property contains a ';' separated list of locations (directories) where configuration files should be looked for.
	 * Must be passed using -D JVM argument, for example "-Doverops.config.location=/path/one;/path/two".
	 */
	public static final String CONFIG_LOCATION_JAVA_PROPERTY = "melvelio.config.location";

	/**
	 * Read by getConfigFilesPrefixes, which appends its ';'-separated values after the default
	 * prefixes.
	 */
	private static final String CONFIG_PREFIX_JAVA_PROPERTY = "melvelio.config.prefix";
	/**
	 * The empty entry makes FilenameUtils.concat return the prefix unchanged, so those files are
	 * looked up by a relative name.
	 */
	private static final String[] DEFAULT_AVAILABLE_LOCATIONS = {"", "shared"};
	/**
	 * The empty prefix gives the bare base name; with these 8 prefixes, 2 default locations and no
	 * extras, collect returns 16 loaders.
	 */
	private static final String[] DEFAULT_FILES_PREFIXES = {"", "base.", "shark.", "my.", "test.", "worker.", "my.prod.", "my.staging2."};

	private static final String PROPERTIES_EXTENSION = ".properties";

	/**
	 * Both extra lists must be non-null, because ArrayList.addAll throws NullPointerException on a
	 * null collection.
	 */
	public static List<ConfigLoader> collect(String baseConfigFileName, List<String> additionalLocations, List<String> additionalPrefixes) {
		List<String> configFilesPrefixes = getConfigFilesPrefixes();
		List<String> configFilesLocations = getConfigFilesLocations();
		List<ConfigLoader> configLoaders = Lists.newArrayList();

		List<String> allFilesPrefixes = Lists.newArrayList();
		allFilesPrefixes.addAll(configFilesPrefixes);
		allFilesPrefixes.addAll(additionalPrefixes);

		List<String> allFilesLocations = Lists.newArrayList();
		allFilesLocations.addAll(configFilesLocations);
		allFilesLocations.addAll(additionalLocations);

		// Locations form the outer loop, so all prefixes of one directory sit next to each other
		// in the result.
		for (String rootLocation : allFilesLocations)
			for (String prefix : allFilesPrefixes) {
				// concat inserts the path separator, so location "shared", prefix "my." and base
				// "app" give shared/my.app.properties on a Unix-like system.
				String configFileNamePrefix = FilenameUtils.concat(rootLocation, prefix);
				// No separator is added here, so each prefix carries its own trailing dot.
				String configFileName = configFileNamePrefix + baseConfigFileName + PROPERTIES_EXTENSION;

				configLoaders.add(new ConfigLoader(configFileName));
			}

		return configLoaders;
	}

	/**
	 * @return the value of this property that was passed to the current process, or empty if not present.
	 */
	public static String getConfigFilesLocationsJvmArgs() {
		String locationFromJavaProperties = System.getProperty(CONFIG_LOCATION_JAVA_PROPERTY);

		if (Strings.isNullOrEmpty(locationFromJavaProperties)) return "";
		else return "-D" + CONFIG_LOCATION_JAVA_PROPERTY + "=" + locationFromJavaProperties;
	}

	/**
	 * The defaults always come first, then each ';'-separated entry of the system property.
	 */
	public static List<String> getConfigFilesLocations() {
		List<String> result = Lists.newArrayList(DEFAULT_AVAILABLE_LOCATIONS);

		String locationsFromJavaProperties = System.getProperty(CONFIG_LOCATION_JAVA_PROPERTY);
		result.addAll(StringUtil.safeSplit(locationsFromJavaProperties, ";"));

		return result;
	}

	/**
	 * The defaults always come first, then each ';'-separated entry of the prefix system property.
	 */
	public static List<String> getConfigFilesPrefixes() {
		List<String> result = Lists.newArrayList(DEFAULT_FILES_PREFIXES);

		String prefixesFromJavaProperties = System.getProperty(CONFIG_PREFIX_JAVA_PROPERTY);
		result.addAll(StringUtil.safeSplit(prefixesFromJavaProperties, ";"));

		return result;
	}
}

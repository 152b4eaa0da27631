/*
 * Converts a blacklist filter message into its sanitized form by passing each package name and
 * class name through the service manager's default string converter. The four top-level lists are
 * converted first, then each per-platform filter, all into one builder that also carries the
 * service id. Any throwable raised along the way is logged and turns the result into null, so
 * callers must handle a null return.
 */
package com.welbezo.bugtale.service.sanitizer;

import com.welbezo.bugtale.service.manager.ServiceFace;
import com.welbezo.bugtale.service.manager.ServiceManager;
import com.welbezo.common.messages.FiltersProto.PBlacklistFilters;
import com.welbezo.common.messages.FiltersProto.PBlacklistPlatformFilter;
import com.welbezo.common.messages.FiltersProto.PSanitizedBlacklistFilters;
import com.welbezo.common.messages.FiltersProto.PSanitizedBlacklistPlatformFilter;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlacklistSanitizer
{
	private static final Logger logger = LoggerFactory.getLogger(BlacklistSanitizer.class);


	/**
	 * Each list keeps its order and any duplicates, because elements are converted and appended
	 * one at a time. An empty input list adds nothing to the output.
	 */
	public static PSanitizedBlacklistFilters sanitizeBlacklist(final ServiceFace serviceFace, final PBlacklistFilters blacklist)
	{
		final Collection<String> blacklistPackages = blacklist.getBlacklistPackagesList();
		final Collection<String> includedPackages = blacklist.getIncludedPackagesList();
		final Collection<String> blacklistClasses = blacklist.getBlacklistClassesList();
		final Collection<String> includedClasses = blacklist.getIncludedClassesList();

		// The counts come from the unconverted input, so they describe what was requested rather
		// than what was built.
		logger.info("Creating sanitized blacklist filters for backend ({} excluded packages; {} included packages; {} excluded classes; {} included classes).", blacklistPackages.size(),
			includedPackages.size(), blacklistClasses.size(), includedClasses.size());

		try
		{
			final PSanitizedBlacklistFilters.Builder builder = PSanitizedBlacklistFilters.newBuilder();
			// The converter is fetched inside the try, so a failure to reach the service manager
			// also ends in the logged null return rather than an exception.
			final SimpleStringConverter converter = ServiceManager.getInstance().getDefaultConverter();

			builder.setServiceId(serviceFace.getServiceId());

			for (String blacklistPackage : blacklistPackages)
				builder.addSanitizedBlacklistPackages(converter.convertPackageName(blacklistPackage));

			for (String includedPackage : includedPackages)
				builder.addSanitizedIncludedPackages(converter.convertPackageName(includedPackage));

			for (String blacklistClass : blacklistClasses)
				builder.addSanitizedBlacklistClasses(converter.convertClassName(blacklistClass));

			for (String includedClass : includedClasses)
				builder.addSanitizedIncludedClasses(converter.convertClassName(includedClass));

			// Per-platform filters are added after the top-level lists into the same builder, so
			// the result holds both levels.
			addSanitizedBlacklistFilters(builder, blacklist, converter);

			return builder.build();
		}
		catch (Throwable e)
		{
			// Catching Throwable discards the partly filled builder; nothing built before the
			// failure is returned.
			logger.error("Error creating sanitized blacklist.", e);
		}

		return null;
	}


	/**
	 * Produces one sanitized platform filter for each input platform filter, in input order. The
	 * platform type is copied unchanged, while every package and class name goes through the same
	 * converter as the top-level lists.
	 */
	private static void addSanitizedBlacklistFilters(final PSanitizedBlacklistFilters.Builder builder, final PBlacklistFilters blacklist, final SimpleStringConverter converter)
	{
		for (PBlacklistPlatformFilter blacklistPlatformFilter : blacklist.getBlacklistFiltersList())
		{
			final PSanitizedBlacklistPlatformFilter.Builder sanitizedPlatformFilterBuilder =
				PSanitizedBlacklistPlatformFilter.newBuilder().setSanitizedPlatformType(blacklistPlatformFilter.getPlatformType());

			for (String blacklistPackage : blacklistPlatformFilter.getBlacklistPackagesList())
				sanitizedPlatformFilterBuilder.addSanitizedBlacklistPackages(converter.convertPackageName(blacklistPackage));

			for (String includedPackage : blacklistPlatformFilter.getIncludedPackagesList())
				sanitizedPlatformFilterBuilder.addSanitizedIncludedPackages(converter.convertPackageName(includedPackage));

			for (String blacklistClass : blacklistPlatformFilter.getBlacklistClassesList())
				sanitizedPlatformFilterBuilder.addSanitizedBlacklistClasses(converter.convertClassName(blacklistClass));

			for (String includedClass : blacklistPlatformFilter.getIncludedClassesList())
				sanitizedPlatformFilterBuilder.addSanitizedIncludedClasses(converter.convertClassName(includedClass));

			// Protobuf builds the nested builder when it is added, so its contents are fixed at
			// this point.
			builder.addSanitizedBlacklistFilters(sanitizedPlatformFilterBuilder);
		}
	}
}
